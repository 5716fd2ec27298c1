import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas implements Runnable {

    public SpriteAnimation primaryAnimation;

    public SpriteAnimation secondaryAnimation;

    public byte state;

    private byte moveDx;

    private byte moveDy;

    public static boolean paused;

    public static int frameCount;

    public static boolean flash;

    public byte[][][] mapLayers;

    public static byte battleMode;

    private byte animFrame;

    private static boolean fadeDone;

    public static byte cursorMode;

    public int cursorX;

    public int cursorY;

    public byte[][] blockMap;

    short[] palette = new short[176];

    private byte animOffset;

    public static boolean controlInverted = true;

    private byte actionState;

    public Unit selectedUnit;

    public Unit selectedUnit2;

    public Unit targetUnit;

    private byte actionTimer;

    public static DirectGraphics directGraphics;

    byte offsetX;

    byte currentSpeakerId;

    String currentText;

    public Image backgroundImage;

    public static Panel deadSprite;

    public Panel arrowSprite;

    public Panel buttonWidget;

    public Image backgroundImage2;

    public Panel damageEffect;

    public Panel dialogWidget;

    public static boolean inDialog;

    public static byte phase;

    int screenOffsetY;

    int scrollX = 0;

    private boolean showHint;

    private byte textScroll;

    private byte endingLength;

    public boolean busy;

    private Image backgroundImage3;

    public boolean needsRedraw;

    public static boolean battleStarted;

    public Battlefield battlefield;

    private byte battleType;

    private static byte nextState;

    private byte selectedIndex;

    public Image backgroundImage4;

    private boolean showHint2;

    private byte arrowFrame;

    boolean firstFrame;

    private byte cooldown;

    public int infoX;

    public int infoY;

    public byte menuCommand;

    private Unit bonusUnit;

    byte[] pendingIds;

    private String messageText2;

    public static int screenHeight;

    public static int screenWidth;

    private int currentX;

    private int currentY;

    private int dragStartX;

    private int dragStartY;

    private byte bannerStep;

    private String[] endingText;

    // Fades the area in or out by stepping the alpha of the fill colour; returns true once the fade has finished.
    private static boolean flashFillRect(Graphics g, int x, int y, int width, int height) {
        // The DirectGraphics is fetched from the first Graphics passed in and kept in a static, so
        // every later fade and every battlefield.paint call reuses that same wrapper.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }

        // While flash is clear nothing is drawn and false comes back, so callers that wait on the
        // fade keep waiting.
        if (flash) {
            if (paused) {
                // Only the top byte, the alpha of the ARGB colour, is compared: -301989888 is
                // 0xEE000000. On reaching it the area is filled solid black to finish the fade.
                if ((frameCount & ~0xffffff) == -301989888) {
                    g.setColor(0);
                    g.fillRect(x, y, width, height);
                    fadeDone = true;
                    return true;
                }
                // frameCount doubles as the ARGB fill colour, so the step below changes only its
                // alpha.
                directGraphics.fillPolygon(new int[]{x, x + width, x + width, x}, 0, new int[]{y, y, y + height, y + height}, 0, 4, frameCount);
                // 570425344 is 0x22000000, so alpha rises by 0x22 a frame, e.g. 0x22, 0x44 … 0xEE.
                // Overflow into negative ints is harmless because only the top byte is compared.
                frameCount += 570425344;
            } else {
                // The fade stops once alpha has come back down to 0x22, with that last step left
                // undrawn.
                if ((frameCount & ~0xffffff) == 570425344) {
                    fadeDone = true;
                    return true;
                }
                directGraphics.fillPolygon(new int[]{x, x + width, x + width, x}, 0, new int[]{y, y, y + height, y + height}, 0, 4, frameCount);
                frameCount -= 570425344;
            }
        }

        return false;
    }

    /**
     * Runs one frame of the current action step after drawing the bars. Most steps poll a unit or
     * battlefield flag and call finishAction once it clears. animFrame is bumped at the end of
     * every frame, except when case 14 returns early.
     */
    private void runActionState(Graphics g) throws Exception {
        drawBlackBars(g, 15, true);
        switch (this.actionState) {
            case -110:
                if (!battlefield.animating && !this.selectedUnit2.casting) {
                    this.finishAction();
                }
                break;
            case -109:
                this.targetUnit = null;
                if (!battlefield.animating) {
                    this.finishAction();
                }
                break;
            case -107:
                if (!this.selectedUnit2.moving) {
                    this.finishAction();
                }
                break;
            case -106:
                this.drawBottomBar(g, messageText2);
                break;
            case -105:
                // The view scrolls by moveDx/moveDy per frame until the positions equal the drag
                // start exactly. The distance must be a multiple of the step with the matching
                // sign, or this step never ends.
                if (currentX != dragStartX) {
                    battlefield.offsetX += moveDx;
                    currentX -= moveDx;
                }
                if (currentY != dragStartY) {
                    battlefield.offsetY += moveDy;
                    currentY -= moveDy;
                }

                if (currentX == dragStartX && currentY == dragStartY) {
                    this.finishAction();
                }
                break;
            case -104:
                // Post-decrement: a timer of n lets n+1 frames pass before the action finishes.
                if (this.actionTimer-- <= 0) {
                    this.finishAction();
                }
                break;
            case -103:
                if (this.selectedUnit2.moving) {
                    this.finishAction();
                }
                break;
            case -102:
                // The check comes before the increment, so a banner starting at 0 lasts 21 frames.
                // It is reset to 0 so the next banner starts from scratch.
                if (this.bannerStep++ >= 20) {
                    (battlefield.getUnit((byte) -9)).markState = 1;
                    this.bannerStep = 0;
                    this.finishAction();
                }
                break;
            case -101:
                if (bannerStep++ >= 20) {
                    (battlefield.getUnit((byte) -9)).markState = 0;
                    bannerStep = 0;

                    this.finishAction();
                }
                break;
            case -100:
            case -99:
                this.finishAction();
                break;
            case -98:
                if (this.actionTimer-- <= 0) {
                    for (int index = 0; index < this.pendingIds.length; index++) {
                        (battlefield.getUnit(this.pendingIds[index])).activate();
                    }
                }
                if (this.actionTimer-- <= 0) {
                    this.finishAction();
                }
                break;
            case -97:
                if (this.actionTimer-- <= 0) {
                    for (int index = 0; index < this.pendingIds.length; index++) {
                        (battlefield.getUnit(this.pendingIds[index])).highlighted = false;
                    }

                    this.finishAction();
                }
                break;
            case -2:
                this.setWorldFlags();
                this.menuCommand = 1;
                this.drawBottomBar(g, "在在移动范围里选择目标,放置陷阱.");
                break;
            case 2:
                this.targetUnit = null;
                if (!this.selectedUnit2.attacking) {
                    this.finishAction();
                }
                break;
            case 6:
                this.setWorldFlags();
                this.menuCommand = 0;
                this.drawBottomBar(g, "在在移动范围里选择移动的目标.");
                break;
            case 7:
                this.setWorldFlags();
                this.menuCommand = 0;
                this.drawBottomBar(g, "在攻击范围里选择攻击目标.");
                break;
            case 8:
                // With a bonus unit, both the attacker's hit and the bonus unit's reaction must
                // end before the action finishes.
                if (bonusUnit != null) {
                    if (this.selectedUnit2.hitting || bonusUnit.reacting) {
                        break;
                    }

                    this.finishAction();
                    break;
                }

                if (!this.selectedUnit2.hitting) {
                    this.finishAction();
                }
                break;
            case 14:
                // Returning here skips the animFrame increment until the battlefield stops
                // animating.
                if (battlefield.animating) {
                    return;
                }
                battlefield.flashing = true;
                // busy stops drawScreen from painting the battlefield before this step, so this
                // step alone decides when it is painted relative to the fade.
                busy = true;

                if (flashFillRect(g, 0, 40, screenWidth, screenHeight - 80)) {
                    busy = true;
                    battlefield.paint(g, directGraphics);
                    if (this.playTargetEffect(g, bonusUnit)) {
                        battlefield.flashing = false;
                        busy = false;
                        // The effect is applied only after playTargetEffect reports the target
                        // effect done.
                        this.selectedUnit2.applyEffect();
                        this.finishAction();
                    }
                } else {
                    battlefield.paint(g, directGraphics);
                    battlefield.flashing = false;
                }
                break;
            case 15:
                battlefield.flashing = true;
                busy = true;

                if (flashFillRect(g, 0, 40, screenWidth, screenHeight - 80)) {
                    // needsRedraw is a one-shot flag, so animation -50 is set once per fade rather
                    // than every frame.
                    if (this.needsRedraw) {
                        this.selectedUnit2.setAnimation((byte) -50);
                        this.needsRedraw = false;
                    }

                    busy = true;
                    battlefield.paint(g, directGraphics);
                    if (this.canAct(this.selectedUnit2)) {
                        this.finishAction();
                        battlefield.flashing = false;
                        busy = false;
                    }
                } else {
                    battlefield.paint(g, directGraphics);
                    battlefield.flashing = false;
                }
                break;
            case 16:
                // Below 15 this adds one on top of the increment at the end, so the counter climbs
                // by two per frame.
                if (this.animFrame >= 15) {
                    if (this.selectedUnit2.ready) {
                        this.selectedUnit2.setActed(true);
                        this.finishAction();
                    }
                } else {
                    this.animFrame++;
                }
                break;
            default:
                break;
        }

        ++this.animFrame;
    }

    /**
     * The outline colour is drawn at all eight one-pixel offsets first, so the main colour drawn
     * last sits on top. Anchor 0 is taken as TOP|LEFT.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int color1, int color2) {
        g.setColor(color2);
        g.drawString(text, x - 1, y - 1, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x + 1, y - 1, 0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x - 1, y + 1, 0);
        g.drawString(text, x, y + 1, 0);
        g.drawString(text, x + 1, y + 1, 0);
        g.setColor(color1);
        g.drawString(text, x, y, 0);
    }

    private void setWorldFlags() {
        battlefield.showRange = true;
        battlefield.showCursor = true;
    }

    /**
     * Rows are half a tile tall and odd rows shift right by half a tile. For example, tileWidth
     * 24, tileHeight 16 and cursor (2,3) give x = 48 + 12 + offsetX and y = 24 + offsetY - 3.
     */
    public final void drawCursor(Graphics g) {
        int x = cursorX * battlefield.tileWidth + battlefield.offsetX;
        int y = cursorY * battlefield.tileHeight / 2 + battlefield.offsetY;

        if (cursorY % 2 != 0) {
            x += battlefield.tileWidth / 2;
        }

        y -= 3;

        byte lift = 0;
        switch (this.menuCommand) {
            case 1 -> {
                x += 5;
                y += 2;
                // The height map is row-major, cursorY * columns + cursorX. A negative level means
                // no raised ground, so lift stays 0.
                byte level = this.battlefield.heightMap[this.cursorY * this.battlefield.columns + this.cursorX];

                if (!battlefield.checkTile(cursorX, cursorY, false, false)) {
                    this.dialogWidget.draw(g, x, level >= 0 ? y - this.battlefield.heightLevels[level] : y, 1, this.selectedUnit2.attribute);
                } else {
                    this.dialogWidget.draw(g, x, y, 1, this.selectedUnit2.attribute);
                }

                lift = level >= 0 ? this.battlefield.heightLevels[level] : (byte) 0;
                // The +5 only nudges the widget, while the +2 on y is kept for the info marker
                // below.
                x -= 5;
            }

            case 0, 3 -> {
                byte level;
                if ((level = this.battlefield.heightMap[this.cursorY * this.battlefield.columns + this.cursorX]) >= 0) {
                    g.drawImage(this.backgroundImage, x, level >= 0 ? y - this.battlefield.heightLevels[level] : y, 0);
                } else {
                    g.drawImage(this.backgroundImage, x, y, 0);
                }

                lift = level >= 0 ? this.battlefield.heightLevels[level] : (byte) 0;
            }

            default -> {
            }
        }

        y -= 2;

        this.infoX = x + 12;
        // cooldown cycles 0..4, so the marker bobs five pixels while being lifted with the tile
        // height.
        this.infoY = y - 25 - lift + this.cooldown;

        g.drawImage(this.backgroundImage2, infoX, infoY, 0);

        this.cooldown++;
        if (this.cooldown >= 5) {
            this.cooldown = 0;
        }
    }

    private void drawPanelScreen(Graphics g) throws Exception {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(g, directGraphics, 5, 5, screenWidth - 10, screenHeight - 10, true, new boolean[]{true, true, true, true});
        int x = 0;
        int y = 0;

        // battleType 0 shows a roster member, 1 and 3 a scrolling text page, and 2 the settings
        // rows.
        switch (this.battleType) {
            case 0: {
                Object selection = null;
                Unit shown = (Unit) battlefield.roster.elementAt(this.selectedIndex);
                Unit member = battlefield.getUnit(shown.id);
                drawPortrait(g, 60, 5, shown.id);

                if (battlefield.roster.size() > 1) {
                    this.arrowSprite.draw(g, 40 - this.animOffset, 30, 1, 1);
                    this.arrowSprite.draw(g, 115 + this.animOffset, 30, 1, 4);
                }

                // animOffset runs 0..5 and makes the two roster arrows move in and out.
                if (this.animOffset >= 5) {
                    this.animOffset = 0;
                } else {
                    ++this.animOffset;
                }

                int left = (screenWidth - 160) / 2;
                drawFrameAt(g, left, 65, 160, 43);
                member.draw(g, left + 15, 100, (byte) 2, true);
                drawText(g, "体力:" + member.hp + " 法力:" + member.mp + " 攻击:" + member.attack, left + 30, 75, 16777215, true);
                drawText(g, "经验:" + member.exp + " 等级:" + member.level, left + 30, 90, 16777215, true);
                drawFrameAt(g, left, 108, 160, 43);

                if (member.skill >= 0) {
                    drawSkillIcon(g, left + 25, 128, member);
                    drawText(g, "攻击力:10", left + 60, 116, 16777215, true);
                    drawText(g, "法力消耗:10", left + 60, 130, 16777215, true);
                }

                drawFrameAt(g, left, 151, 160, 43);
                if (member.attribute >= 0) {
                    member.drawAttributeIcon(g, left + 30, 181, member.attribute);
                    String effect = "";
                    switch (member.attribute) {
                        case 1 -> effect = "伤害10点体力";
                        case 2 -> effect = "冻结一个回合";
                        case 3 -> effect = "迷惑一个回合";
                        default -> {
                        }
                    }

                    drawText(g, "属性:" + effect, left + 60, 159, 16777215, true);
                    drawText(g, "法力消耗:10", left + 60, 173, 16777215, true);
                }

                drawSideLabels(g, null, "");
                return;
            }

            case 1:
            case 3: {
                int left = (screenWidth - 150) / 2;
                int top = (screenHeight - 170) / 2;
                // The text array is built on the first draw and kept afterwards.
                if (this.endingText == null) {
                    if (this.battleType == 1) {
                        this.endingText = new String[]{
                                "         故 事 简 介", "",
                                "      爱丝哥蒙国大将军修",
                                "罗阴谋判乱，用计挑唆幽",
                                "冥城城主幻灭，天空城城",
                                "主光明为了维护爱丝哥蒙",
                                "国和平，毅然闯入幽冥地",
                                "域，并终于发现事情真相。", "",
                                "         操 作 帮 助", "",
                                "一.方向键和数字键盘2,",
                                "    4,6,8,选择主角周围",
                                "    图标,进行相应操作.",
                                "二.确认:左软键,数字键5",
                                "三.返回:右软键"
                        };
                    } else {
                        this.endingText = new String[]{
                                " NovaPlay（中国）倾情奉献", "",
                                "      NovaPlay（中国）是来",
                                "自中国，美国，日本三方",
                                "的游戏制作人共同发起，",
                                "致力于国际化，高品质移",
                                "动游戏的开发和发行。", "",
                                "           公司网站", "       www.novaplay.example",
                                "           客服邮箱", "     support@novaplay.example", "",
                                "           制 作 组", "", "       监制: R.M.T",
                                "       策划: Talon", "       剧本: Orrin",
                                "       美术: Vale", "       音乐: Quill",
                                "       程序: Brennan", "               Dorian", "               W.S",
                                "       发行: Ember", "       测试: QA Lab", "",
                                "          版本: 1.0"
                        };
                    }
                }

                this.endingLength = (byte) this.endingText.length;

                if (this.textScroll > 0) {
                    this.arrowSprite.draw(g, left + 75 - 8, top + 170 - 10 - 2, 1, 3);
                }

                // The down arrow appears only while lines remain below the nine shown.
                if (this.textScroll + 9 < this.endingLength) {
                    this.arrowSprite.draw(g, left + 75 - 8, top + 170 - 2 - 2, 1, 2);
                }

                top += 7;

                // Exactly nine lines are read from textScroll on, so textScroll + 9 must not
                // exceed the array length.
                for (int line = 0; line < 9; ++line) {
                    drawOutlinedText(g, this.endingText[line + this.textScroll], left + 9, top, 16777215, 6710886);
                    top += 16;
                }

                this.drawSideLabels(g, null, "");
                return;
            }

            case 2: {
                int top = 50;
                int left = (screenWidth - 110) / 2;

                for (int row = 0; row < 2; ++row) {
                    switch (row) {
                        case 0 -> {
                            String sound = MidiPlayer.muted ? "关" : "开";
                            drawOutlinedText(g, "音      效 | " + sound, left + 10, top + 5, row == this.selectedIndex ? 16711680 : 16777215, 6710886);
                        }
                        case 1 -> {
                            String scheme = controlInverted ? "方案1" : "方案2";
                            drawOutlinedText(g, "方向控制 | " + scheme, left + 10, top + 5, row == this.selectedIndex ? 16711680 : 16777215, 6710886);
                        }
                        default -> {
                        }
                    }

                    top += 25;
                }

                // The key layout for the four diagonals is shown only while the control row is
                // selected, and follows controlInverted.
                if (this.selectedIndex == 1) {
                    top += 10;
                    drawOutlinedText(g, "左上:" + (controlInverted ? "2" : "4"), left + 10, top + 4, 16777215, 6710886);
                    drawOutlinedText(g, "右上:" + (controlInverted ? "6" : "2"), left + 70, top + 4, 16777215, 6710886);
                    drawOutlinedText(g, "左下:" + (controlInverted ? "4" : "8"), left + 10, top + 17, 16777215, 6710886);
                    drawOutlinedText(g, "右下:" + (controlInverted ? "8" : "6"), left + 70, top + 17, 16777215, 6710886);
                }

                drawOutlinedText(g, "按确认键更改设置方案", left - 2, screenHeight - 40, 16776960, 6710886);
                this.drawSideLabels(g, "", "");
                break;
            }

            default:
                break;
        }
    }

    /**
     * Null and "" both hide an arrow. A right option of "skip" draws the bobbing arrow, and any
     * other text draws a still one.
     */
    private void drawScrollIndicators(Graphics g, String option1, String option2) {
        int top = screenHeight - 12 - 5;

        if (option1 != null) {
            if (!option1.equals("")) {
                this.arrowSprite.draw(g, 5, top + this.arrowFrame, 1, 2);
            }
        }

        if (option2 != null && option2.equals("skip")) {
            this.arrowSprite.draw(g, screenWidth - 12 - 5, top + this.arrowFrame, 1, 2);
        } else if (option2 != null && !option2.equals("")) {
            this.arrowSprite.draw(g, screenWidth - 12 - 5, top, 1, 1);
        }

        // arrowFrame cycles 0..4 and is shared by both arrows.
        ++this.arrowFrame;
        if (this.arrowFrame >= 5) {
            this.arrowFrame = 0;
        }
    }

    /**
     * labels needs at least four entries, for above, left, right and below the unit. Null entries
     * are skipped.
     */
    private void drawSpeechBubble(Graphics g, Unit unit, String[] labels) {
        int x = unit.posX + battlefield.offsetX;
        int y = unit.posY + battlefield.offsetY;
        x -= 20;
        y -= 30 + unit.elevation;
        if (labels[0] != null) {
            drawIconLabel(g, x + 10, y - 15 + nextState, labels[0]);
        }

        if (labels[1] != null) {
            drawIconLabel(g, x + -17 + nextState, y + 10, labels[1]);
        }

        if (labels[2] != null) {
            drawIconLabel(g, x + 36 - nextState, y + 10, labels[2]);
        }

        if (labels[3] != null) {
            drawIconLabel(g, x + 10, y + 35 - nextState, labels[3]);
        }

        // The static offset slides the labels toward their places. For example, 24 becomes 14,
        // then 4, then 0.
        if (nextState > 4) {
            nextState -= 10;
        } else {
            nextState = 0;
        }
    }

    private void drawTextBox(Graphics g) {
        if (battlefield.animating) {
            return;
        }

        int top = screenHeight - 75;
        drawPortrait(g, 5, screenHeight - 75 - 30, this.currentSpeakerId);
        drawOutlinedText(g, Battlefield.getName((int) this.currentSpeakerId) + ":", 68, top + 15, 16763904, 6710886);
        top += 30;
        drawWrappedText(g, this.currentText, 5, top, (byte) (this.offsetX / 2), 16777215);
        drawScrollIndicators(g, null, "skip");
    }

    /**
     * Draws one step of the wipe per frame. firstFrame is cleared first and only set again after a
     * step succeeds, so a thrown exception ends the wipe.
     */
    private void drawWipe(Graphics g) {
        if (!this.firstFrame) {
            return;
        }

        if (this.firstFrame) {
            this.firstFrame = false;
        }

        g.drawImage(this.backgroundImage3, 0, 0, 0);

        try {
            // Reads the row at y = scrollX as 4444 pixels. palette holds 176 shorts, so
            // screenWidth must not exceed 176.
            directGraphics.getPixels(this.palette, 0, screenWidth, 0, this.scrollX, screenWidth, 1, 4444);

            int lineX = 0;
            int lineY = this.scrollX;

            // Each 4444 pixel of the row is widened to 8 bits per channel and stretched down as a vertical line.
            for (int column = 0; column++ < screenWidth - 1; ++lineX) {
                short pixel = this.palette[column];
                // A 4-bit channel v becomes (v << 4) | v, e.g. 0xA to 0xAA and 0xF to 0xFF. The
                // alpha nibble is dropped.
                int red = (pixel >> 8 & 15) << 4;
                int green = (pixel >> 4 & 15) << 4;
                int blue = (pixel & 15) << 4;
                g.setColor(red | red >> 4, green | green >> 4, blue | blue >> 4);
                g.drawLine(lineX, lineY, lineX, lineY + this.screenOffsetY);
            }

            // Each step samples five rows lower and shortens the lines by five, and the wipe ends
            // once the length is 60 or less.
            this.scrollX += 5;
            this.screenOffsetY -= 5;
            this.firstFrame = true;
            if (this.screenOffsetY <= 60) {
                cursorMode = 13;
                this.showHint2 = false;
                this.palette = null;
            }
        } catch (Exception e) {
            Exception cause = e;
            e.printStackTrace();
        }
    }

    private void drawScreen(Graphics g) throws Exception {
        // The settings dialog replaces the whole frame, including the message drawn at the end.
        if (inDialog) {
            this.drawSettingsMenu(g);
            return;
        }

        switch (phase) {
            case 13 -> {
                if (showHint) {
                    drawBlackBars(g, 15, true);
                }
                // retryTurn runs only once the fade reports it is done.
                if (flashFillRect(g, 0, 15, screenWidth, screenHeight - 30)) {
                    retryTurn();
                }
            }
            case 0 -> {
                battlefield.paint(g, directGraphics);
                if (flashFillRect(g, 0, 0, screenWidth, screenHeight)) {
                }
            }
            case 1 -> {
                battlefield.paint(g, directGraphics);
                battlefield.tick();
                this.drawOverlay(g, directGraphics);
            }
            case 3 -> {
                battlefield.paint(g, directGraphics);
                drawBlackBars(g, 15, true);
                this.drawTextBox(g);
                battlefield.tick();
            }
            case 6 -> {
                battlefield.paint(g, directGraphics);
                int levelX = (screenWidth - 140) / 2;
                int levelY = (screenHeight - 30) / 2;
                drawFrameAt(g, levelX, levelY, 140, 30);
                drawText(g, "等级上升!", levelX + 10, levelY + 10, 16777215, true);
                drawBlackBars(g, 40, true);
                // targetUnit is pointed at the levelling unit before drawOverlay runs.
                this.targetUnit = this.selectedUnit2;
                this.drawOverlay(g, directGraphics);

                // Stats grow by one point per frame until both reach the level's maximum.
                boolean hpDone = false;
                boolean attackDone = false;

                // Unit.maxHp and Unit.maxAttack are indexed by the unit's level, so the level must
                // be a valid index into both.
                if (selectedUnit2.hp < Unit.maxHp[selectedUnit2.level]) {
                    selectedUnit2.hp++;
                } else {
                    hpDone = true;
                }

                if (selectedUnit2.attack < Unit.maxAttack[selectedUnit2.level]) {
                    selectedUnit2.attack++;
                } else {
                    attackDone = true;
                }

                // Only when both stats are full does play return to phase 4, with the next queued
                // target or, if the queue is empty, the lose scene.
                if (hpDone && attackDone) {
                    phase = 4;
                    if (battlefield.actionQueue.size() > 0) {
                        this.activateNextTarget();
                    } else {
                        this.enterLoseScene();
                    }
                }
            }
            case 4 -> {
                // A busy action step paints the battlefield itself inside runActionState.
                if (!busy) {
                    battlefield.paint(g, directGraphics);
                }
                if (battleStarted) {
                    this.runActionState(g);
                } else {
                    this.drawActionMenu(g, selectedUnit2);
                    drawOverlay(g, directGraphics);
                    switch (this.state) {
                        case 6, 7, -2, 14 -> this.drawSideLabels(g, null, "");
                        default -> {
                        }
                    }

                }
                battlefield.tick();
            }
            case 14 -> {
                battlefield.paint(g, directGraphics);
                drawBlackBars(g, 15, true);

                if (flashFillRect(g, 0, 15, screenWidth, screenHeight - 30)) {
                    // startBattle runs only once the fade reports it is done.
                    this.startBattle();
                }
            }
            default -> {
            }
        }

        // Drawn last so the message stays above every phase's drawing.
        this.drawMessage(g);
    }
}
