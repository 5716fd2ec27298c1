import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas implements Runnable {
    private static final String[] MAIN_MENU = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u4e8e\u6e38\u620f",
            "\u9000\u51fa\u6e38\u620f"};
    private static final String[] PAUSE_MENU = {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u7cfb\u7edf\u8bbe\u7f6e", "\u9000\u51fa\u6218\u6597"};
    public SpriteSheet mapSprite;
    public SpriteSheet cursorSprite;
    public SpriteSheet unitSprite;
    public SpriteSheet effectSprite;
    public SpriteSheet portraitSprite;
    public SpriteSheet iconSprite;
    public byte state;
    private byte menuCursor;
    private byte subMenuCursor;
    private byte messageOffset;
    private String messageText;
    private byte messageTimer;
    public static boolean fadingIn;
    public static int fadeColor;
    public static boolean fadeActive;
    public byte[][][] attackAreas;
    public static byte gameMode;
    private byte stateTimer;
    private boolean overlayVisible;
    private static boolean fadeDone;
    public static byte screen;
    public int cursorX;
    public int cursorY;
    public byte[][] moveArea;
    short[] rowBuffer = new short[176];
    private byte loadStep;
    public static boolean soundOn = true;
    private byte settingsCursor;
    public Unit enemyUnit;
    public Unit activeUnit;
    public Unit focusUnit;
    private byte pauseCursor;
    private int[] logoDurations;
    public static DirectGraphics directGraphics;
    boolean lineComplete;
    boolean hasSpeaker;
    private byte dialogIndex;
    private boolean dialogActive;
    private byte dialogPage;
    byte lineLength;
    byte speakerId;
    String currentLine;
    private Vector eventQueue;
    private Object[] scriptData;
    private String[] dialogLines;
    public Image background;
    public static Panel sharedPanel;
    public Panel menuPanel;
    public Panel statusPanel;
    public Image titleImage;
    public Panel iconPanel;
    public Panel framePanel;
    private byte helpPage;
    private byte helpPageCount;
    private boolean paused;
    private byte optionIndex;
    private byte optionValue;
    public static boolean resuming;
    public byte chapter;
    private static final byte[] STAGE_TYPES;
    public static byte phase;
    int viewHeight;
    int scrollOffset = 0;
    private boolean loaded;
    private byte frameIndex;
    private byte frameDelay;
    public boolean inFight;
    public Image playerBannerTop;
    public Image enemyBannerTop;
    public Panel dialogPanel;
    public static Image arrowImage;
    public static Image cursorImage;
    private Image logoImage;
    public Image unitImage;
    public static Image frameImage;
    public Image playerBannerBottom;
    public Image enemyBannerBottom;
    public Panel infoPanel;
    public boolean attackPending;
    private boolean messageVisible;
    private boolean attackAfterMove;
    public static boolean demoMode;
    private boolean battleAnimating;
    private boolean keyLocked;
    private boolean fromEnemyTurn;
    private boolean exitRequested;
    private static final byte[] STAGE_GROUPS = {0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2};
    public static int frameCounter;
    public static boolean vibrationOn;
    private static byte difficulty;
    private Image[] logoImages;
    private byte logoIndex;
    private byte logoTimer;
    public Battlefield battlefield;
    private byte itemCursor;
    private byte itemCount;
    private static byte savedStage;
    private byte stageIndex;
    private static final byte[] STAGE_BACKGROUNDS = {0, 1, 1, 2, 3, 2, 4, 4, 1, 4, 4, 2};
    public Image hintImage;
    private boolean hintVisible;
    private byte hintTimer;
    static Image shadowImage;
    private byte blinkTimer;
    boolean redraw;
    public Vector movePath;
    public byte[][] outerArea;
    public boolean cursorVisible;
    public int targetX;
    public int targetY;
    public byte moveRange;
    public int scrollX;
    public int scrollY;
    private byte scrollStep;
    public int cameraX;
    public int cameraY;
    public byte lastState;
    public byte commandIndex;
    public int popupX;
    public int popupY;
    public byte popupWidth;
    public byte popupHeight;
    public byte popupIndex;
    private boolean popupVisible;
    public byte inputMode;
    private Unit enemyTarget;
    byte[] savedData;
    private byte turnStep;
    private Unit victim;
    private byte tickDelay;
    private boolean running;
    private String stageName;
    public static int screenHeight;
    public static int screenWidth;
    private boolean soundLoaded;
    private byte sleepTime;
    MidiPlayer bgmPlayer;
    MidiPlayer battlePlayer;
    MidiPlayer effectPlayer;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private byte iconTimer;
    private int bannerOffset;
    private byte bannerTimer;
    private boolean victory;
    public byte trapType;
    private String[] helpLines;

    static {
        STAGE_TYPES = new byte[]{0, 1, 2, 0, 1, 0, 0, 1, 2, 3, 2, 2};
    }

    public BattleCanvas() throws Exception {
        viewHeight = 208;
        redraw = true;
        loadStep = 0;
        helpLines = null;
        byte[] stageOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 10, 10};
        fromEnemyTurn = false;
        tickDelay = 30;
        dialogLines = null;
        lineLength = 26;
        speakerId = 0;
        running = true;
        sleepTime = 40;
        this.logoIndex = 0;
        logoTimer = 0;
        screenWidth = 176;
        screenHeight = 208;
        try {
            // A failed logo load is printed and ignored. A failed unit sheet load below is not
            // caught, so it aborts construction.
            logoImages = new Image[]{Image.createImage("/res/logo2.png")};
            logoDurations = new int[]{120};
            screen = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        unitImage = Image.createImage("/res/dcren.png");
        unitSprite = new SpriteSheet("/res/dcren.dat", unitImage);
    }

    /**
     * Returns targeting to phase 4 and puts the focus back on the acting unit.
     */
    private void cancelTarget() {
        phase = 4;
        focusUnit = activeUnit;
    }

    /**
     * Resets the turn counters and the banner animation, widens the viewport to the full screen,
     * and drops the focus.
     */
    private void startPhase(byte newState) {
        turnStep = 0;
        phase = 4;
        bannerOffset = 20;
        bannerTimer = 0;
        this.state = newState;
        stateTimer = 0;
        battlefield.setViewport(0, 0, screenWidth, screenHeight);
        focusUnit = null;
    }

    /**
     * drawMessage shrinks messageOffset by 4 per frame: 10, 6, 2, then -2. The text appears on the
     * fourth frame, and the box closes after its ninth frame.
     */
    private void showMessage(String text) {
        messageVisible = true;
        messageTimer = 0;
        this.messageText = text;
        messageOffset = 10;
    }

    /**
     * Clearing fadeDone lets a finished fade run again.
     */
    private void initFade(boolean fadeIn) {
        BattleCanvas.fadingIn = fadeIn;
        fadeColor = fadeIn ? 0 : -301989888;
        fadeActive = true;
        fadeDone = false;
    }

    /**
     * Unlike attackTarget, no range check is made here; any unit under the cursor is accepted.
     */
    private void selectTarget() {
        victim = findUnitAt((byte) cursorX, (byte) cursorY);
        if (victim != null) {
            tryEncounter();
            return;
        }
        showMessage("\u4e0d\u80fd\u653b\u51fb!");
    }

    private void attackTarget() {
        // The cursor cell must be in moveArea and hold a unit. Both failure cases show the same
        // message.
        if (indexOfCell(moveArea, (byte) cursorX, (byte) cursorY) >= 0) {
            victim = findUnitAt((byte) cursorX, (byte) cursorY);
            if (victim != null) {
                battlefield.playerUnits.contains(victim);
                state = 14;
                battlefield.setViewport(0, 0, screenWidth, screenHeight);
                // The victim is deactivated and the attacker's action is used up before state 14
                // plays the exchange.
                victim.setActive(false);
                setAttackFlag(activeUnit.petId);
                activeUnit.consumeAction();
            } else {
                showMessage("\u4e0d\u80fd\u653b\u51fb!");
            }
            return;
        }
        showMessage("\u4e0d\u80fd\u653b\u51fb!");
    }

    private void findEnemyInRange() {
        prepareMap(activeUnit);
        boolean found = false;
        Unit enemy = null;
        int direction = 0;

        // Directions are tried 0 to 3, and enemies in list order within each. The first enemy
        // found in any attack line is chosen, so direction order sets the priority. An empty enemy
        // list always shows the message.
        search:
        while (direction < 4) {
            int index = 0;

            while (true) {
                if (index >= battlefield.enemyUnits.size()) {
                    direction++;
                    continue search;
                }

                enemy = (Unit) battlefield.enemyUnits.elementAt(index);
                if (indexOfCell(attackAreas[direction], (byte) enemy.tileX, (byte) enemy.tileY) >= 0) {
                    found = true;
                    break search;
                }

                index++;
            }
        }
        if (found) {
            state = 7;
            cursorX = enemy.tileX;
            cursorY = enemy.tileY;
            focusUnit = enemy;
            return;
        }
        showMessage("\u6ca1\u6709\u654c\u4eba\u5728\u653b\u51fb\u533a\u57df!");
    }

    private void beginAttackAnim(Unit unit) {
        state = 15;
        trapType = unit.kind;
        attackPending = true;
        initFade(true);
    }

    // Clears the map marks and builds the attack line in each of the four directions.
    private void prepareMap(Unit unit) {
        byte tileX = (byte) unit.tileX;
        byte tileY = (byte) unit.tileY;
        byte range = unit.attackRange;
        for (int row = 0; row < battlefield.rows; row++) {
            for (int col = 0; col < battlefield.cols; col++) {
                battlefield.marks[row][col] = 0;
            }
        }
        attackAreas = new byte[4][][];
        attackAreas[0] = attackLine(tileX, tileY, (byte) 0, range);
        attackAreas[1] = attackLine(tileX, tileY, (byte) 1, range);
        attackAreas[2] = attackLine(tileX, tileY, (byte) 2, range);
        attackAreas[3] = attackLine(tileX, tileY, (byte) 3, range);
    }

    private void showMoveRange(Unit unit, byte size) {
        buildMoveRange(unit, size);
    }

    private void buildMoveRange(Unit unit, byte size) {
        moveArea = null;
        moveArea = new byte[size * size][];
        for (int row = 0; row < battlefield.rows; row++) {
            for (int col = 0; col < battlefield.cols; col++) {
                battlefield.marks[row][col] = 0;
            }
        }
        cursorX = unit.tileX;
        cursorY = unit.tileY;
        moveArea = null;
        moveArea = collectArea(unit, size);
        // collectArea must return at least size * size entries; null entries are skipped.
        int count = size * size;
        for (int index = 0; index < count; index++) {
            byte[] cell;
            if ((cell = moveArea[index]) != null && !battlefield.isBlocked(cell[0], cell[1], true, false)) {
                battlefield.marks[cell[0]][cell[1]] = 1;
            }
        }
        // The unit's own tile is always marked, whatever isBlocked reports for it.
        if (battlefield.marks[unit.tileX][unit.tileY] != 1) {
            battlefield.marks[unit.tileX][unit.tileY] = 1;
        }
        outerArea = null;
        // outerArea is collected two cells wider than the move area.
        outerArea = collectArea(unit, (byte) (size + 2));
    }

    // Scans the part of the move area that faces each target for a reachable attack cell.
    private boolean hasAttackableTarget(Unit unit, Vector targets) {
        for (int t = 0; t < targets.size(); t++) {
            Unit target = (Unit) targets.elementAt(t);
            byte direction = Battlefield.direction((byte) unit.tileX, (byte) unit.tileY, (byte) target.tileX,
                    (byte) target.tileY);
            int half = moveArea.length / 2 + 1;
            switch (direction) {
                case 0:
                    for (int index = 0; index < half; index++) {
                        if (canAttackCell(moveArea[index])) {
                            return true;
                        }
                    }
                    break;
                case 1:
                    for (int index = moveArea.length - 1; index > half; index--) {
                        if (canAttackCell(moveArea[index])) {
                            return true;
                        }
                    }
                    break;
                case 2:
                    {
                        byte size = unit.areaSize;
                        int column = 0;
                        int index = size * (size - 1) + 0;
                        for (int step = 0; step < half; step++) {
                            if (canAttackCell(moveArea[index])) {
                                return true;
                            }
                            if ((index -= size) < size) {
                                column++;
                                index = size * (size - 1) + column;
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        byte size = unit.areaSize;
                        int column = 0;
                        int index = size * size - 1 - 0;
                        for (int step = 0; step < half; step++) {
                            if (canAttackCell(moveArea[index])) {
                                return true;
                            }
                            if ((index -= size) < size) {
                                column++;
                                index = size * size - 1 - column;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return false;
    }

    // Returns 1 if the unit already stands on an attack side of the target, 2 if it can move there, -1 otherwise.
    private byte findAttackApproach(Unit unit, Unit target) {
        int cellIndex;
        if ((cellIndex = indexOfCell(moveArea, (byte) target.tileX, (byte) target.tileY)) > -1) {
            // Back side first
            byte backDir = Battlefield.opposite(target.facing);
            byte[] tile;
            if ((tile = this.battlefield.adjacentTile(target.tileX, target.tileY, backDir, true)) != null
                    && tile[0] == unit.tileX && tile[1] == unit.tileY) {
                return 1;
            }
            if (tile != null && !this.battlefield.isBlocked(tile[0], tile[1], true, false)
                    && canReach(tile, unit, target)) {
                return 2;
            }
            // Then the two flanks
            byte sideDir1 = directionOffsets(target.facing)[0];
            byte[] tile1;
            if ((tile1 = this.battlefield.adjacentTile(target.tileX, target.tileY, sideDir1, true)) != null
                    && tile1[0] == unit.tileX && tile1[1] == unit.tileY) {
                return 1;
            }
            if (tile1 != null && !this.battlefield.isBlocked(tile1[0], tile1[1], true, false)
                    && canReach(tile1, unit, target)) {
                return 2;
            }
            byte sideDir2 = directionOffsets(target.facing)[1];
            byte[] tile2;
            if ((tile2 = this.battlefield.adjacentTile(target.tileX, target.tileY, sideDir2, true)) != null
                    && tile2 != null && tile2[0] == unit.tileX && tile2[1] == unit.tileY) {
                return 1;
            }
            if (tile2 != null && !this.battlefield.isBlocked(tile2[0], tile2[1], true, false)
                    && canReach(tile2, unit, target)) {
                return 2;
            }
            // Finally the front
            byte frontDir = target.facing;
            byte[] tile3;
            if ((tile3 = this.battlefield.adjacentTile(target.tileX, target.tileY, frontDir, true)) != null
                    && tile3[0] == unit.tileX && tile3[1] == unit.tileY) {
                return 1;
            }
            if (tile3 != null && !this.battlefield.isBlocked(tile3[0], tile3[1], true, false)
                    && canReach(tile3, unit, target)) {
                return 2;
            }
        }
        return -1;
    }

    /**
     * Side effect: movePath is overwritten by every findPath call here, even one that returns
     * null. So after a true result from hasAttackableTarget, movePath holds the path to the
     * accepted cell.
     */
    private boolean canAttackCell(byte[] cell) {
        if (cell != null) {
            if (battlefield.isBlocked(cell[0], cell[1], true, false)) {
                return false;
            }
            int cellIndex;
            if ((cellIndex = indexOfCell(moveArea, cell[0], cell[1])) > -1) {
                movePath = findPath(cellIndex, (byte) 7);
                if (movePath != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setOverlayVisible(boolean visible) {
        this.overlayVisible = visible;
        screen = 7;
    }

    /**
     * A null array gives -1, and null entries are skipped. The index of the first matching cell is
     * returned.
     */
    private static int indexOfCell(byte[][] cells, byte x, byte y) {
        if (cells == null) {
            return -1;
        }
        int index = 0;
        int length = cells.length;
        do {
            byte[] cell;
            if ((cell = cells[index]) != null && cell[0] == x && cell[1] == y) {
                return index;
            }
        } while (++index < length);
        return -1;
    }

    // Manhattan distance, plus one when the step point lies between start and destination on a shared line.
    private static int pathCost(byte startX, byte startY, byte destX, byte destY, byte stepX, byte stepY) {
        int cost = Math.abs(destX - startX) + Math.abs(destY - startY);
        if (stepX == destX) {
            if (stepY > destY && startY > stepY) {
                cost++;
            } else if (stepY < destY && startY < stepY) {
                cost++;
            }
        } else if (stepY == destY) {
            if (stepX > destX && startX > stepX) {
                cost++;
            } else if (stepX < destX && startX < stepX) {
                cost++;
            }
        }
        return cost;
    }

    // A line may start with "speakerId:"; long lines are cut into pieces of lineLength characters.
    private void loadNextDialogLine() {
        try {
            if (dialogLines[dialogIndex].indexOf(":") != -1) {
                hasSpeaker = true;
            } else {
                hasSpeaker = false;
            }
            if (hasSpeaker) {
                hasSpeaker = false;
                String line = dialogLines[dialogIndex];
                speakerId = Byte.parseByte(line.substring(0, line.indexOf(":")));
                if (activeUnit != null) {
                    activeUnit.speaking = false;
                }
                // Dialog reuses activeUnit, so after a conversation it points at the last speaker.
                // The previous speaker's speaking flag is cleared first.
                activeUnit = battlefield.unitById(speakerId);
                activeUnit.setActive(false);
                dialogLines[dialogIndex] = dialogLines[dialogIndex].substring(dialogLines[dialogIndex].indexOf(":") + 1);
                String text;
                if ((text = dialogLines[dialogIndex]).length() > lineLength) {
                    lineComplete = false;
                    currentLine = text.substring(0, lineLength);
                    dialogLines[dialogIndex] = dialogLines[dialogIndex].substring(lineLength);
                } else {
                    currentLine = text;
                    lineComplete = true;
                }
            } else {
                String text;
                if ((text = dialogLines[dialogIndex]).length() > lineLength) {
                    lineComplete = false;
                    currentLine = text.substring(0, lineLength);
                    dialogLines[dialogIndex] = dialogLines[dialogIndex].substring(lineLength);
                } else {
                    currentLine = text;
                    lineComplete = true;
                }
            }
            return;
        } catch (Exception e) {
            System.out.println(dialogLines[dialogIndex]);
            e.printStackTrace();
            return;
        }
    }

    private void drawBattleState(Graphics graphics, Unit unit) throws Exception {
        switch (state) {
            case -4:
                return;
            case -3:
                setWorldFlags();
                inputMode = 3;
                return;
            case -2:
                setWorldFlags();
                inputMode = 1;
                return;
            case 0:
                drawSpeechBubble(graphics, activeUnit, new String[]{"\u884c", "\u4f11", "\u505c", "\u79fb"});
                focusUnit = null;
                return;
            case 1:
                drawSpeechBubble(graphics, activeUnit, new String[]{"\u884c", "\u4f11", "\u505c", "\u8fd4"});
                focusUnit = null;
                return;
            case 2:
                if (!activeUnit.moving) {
                    activeUnit.setActive(false);
                    lastState = state;
                    resetTurn((byte) 1);
                } else {
                    battlefield.selecting = true;
                }
                focusUnit = null;
                return;
            case 4:
                // A null label leaves out the trap or pet command when the unit has no trap or pet
                // (id -1).
                drawSpeechBubble(graphics, activeUnit,
                        new String[]{"\u653b", unit.trapId > -1 ? "\u9677" : null, unit.petId > -1 ? "\u5ba0" : null, "\u8fd4"});
                focusUnit = null;
                return;
            case 6:
                setWorldFlags();
                inputMode = 0;
                return;
            case 7:
                battlefield.targeting = true;
                battlefield.selecting = true;
                inputMode = 0;
                return;
            case 8:
                if (battleAnimating) {
                    battlefield.fightMode = true;
                    inFight = true;
                    if (flashFillRect(graphics, 0, 0, screenWidth, screenHeight)) {
                        // attackPending makes startAttack run only once across the repeated frames
                        // of this state.
                        if (attackPending) {
                            attackPending = false;
                            activeUnit.startAttack(true, victim, (byte) attackDirection(activeUnit, victim));
                        }
                        inFight = true;
                        battlefield.paint(graphics, directGraphics);
                        // The outcome is resolved only after the attacker stops acting and the
                        // victim is no longer hurt. Until then the state repeats each frame.
                        if (!activeUnit.acting && !victim.hurt) {
                            if (victim.hp <= 0) {
                                startDeath(victim);
                            } else {
                                activateNextTarget();
                            }
                            battleAnimating = false;
                            battlefield.fightMode = false;
                            inFight = false;
                        }
                    } else {
                        battlefield.paint(graphics, directGraphics);
                        battlefield.fightMode = false;
                    }
                    focusUnit = null;
                } else if (!activeUnit.acting && !victim.hurt) {
                    if (victim.hp <= 0) {
                        startDeath(victim);
                    } else {
                        activateNextTarget();
                    }
                }
                focusUnit = null;
                return;
            case 9:
                switch (findAttackOrder(enemyUnit, battlefield.playerUnits)) {
                    case -1:
                        enemyTarget = null;
                        state = 13;
                        iconTimer = 0;
                        break;
                    case 1:
                        setAttackFaceAtTarget(enemyUnit, enemyTarget);
                        break;
                    case 2:
                    case 3:
                        enemyUnit.setActive(false);
                        enemyUnit.followPath(movePath);
                        state = 12;
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                if (!enemyUnit.acting && !enemyTarget.hurt) {
                    if (enemyTarget.hp <= 0) {
                        startDeath(enemyTarget);
                    } else if (enemyUnit.counterAttacking) {
                        enemyUnit.counterAttacking = false;
                        state = 13;
                        iconTimer = 0;
                        enemyUnit = enemyTarget;
                    } else {
                        activateNextUnit();
                    }
                    return;
                }
                break;
            case 11:
                return;
            case 12:
                // The trap check comes before the end-of-move checks, so a unit stopping on a trap
                // takes the trap sequence and not its planned attack.
                if (enemyUnit.onTrap) {
                    beginAttackAnim(enemyUnit);
                    return;
                }
                if (!enemyUnit.moving && attackAfterMove) {
                    setAttackFaceAtTarget(enemyUnit, enemyTarget);
                    return;
                }
                if (!enemyUnit.moving) {
                    activateNextUnit();
                    return;
                }
                break;
            case 13:
            case 24:
                {
                    int x = enemyUnit.pixelX + battlefield.offsetX;
                    int y = enemyUnit.pixelY + battlefield.offsetY;
                    // The icon sits 5 pixels left of and 40 above the unit's screen position. Cell
                    // 2 is used for state 24 and cell 1 otherwise, and the icon shows for 15
                    // frames.
                    iconPanel.drawCell(graphics, x - 5, y - 40, 1, state == 24 ? 2 : 1);
                    iconTimer++;
                    if (iconTimer >= 15) {
                        activateNextUnit();
                        return;
                    }
                    break;
                }
            case 14:
                if (battlefield.busy) {
                    return;
                }
                battlefield.fightMode = true;
                inFight = true;
                if (flashFillRect(graphics, 0, 0, screenWidth, screenHeight)) {
                    battlefield.paint(graphics, directGraphics);
                    if (updateUnitMove(graphics, victim)) {
                        battlefield.fightMode = false;
                        inFight = false;
                        activeUnit.finishAttack();
                        if (victim.hp <= 0) {
                            startDeath(victim);
                        } else {
                            activateNextTarget();
                        }
                    }
                } else {
                    battlefield.paint(graphics, directGraphics);
                    battlefield.fightMode = false;
                }
                focusUnit = null;
                return;
            case 15:
                battlefield.fightMode = true;
                inFight = true;
                if (flashFillRect(graphics, 0, 0, screenWidth, screenHeight)) {
                    if (attackPending) {
                        attackPending = false;
                        // Trap damage scales with the chapter; in chapter 3 it is 15.
                        // attackPending makes it apply only on the first frame flashFillRect
                        // returns true.
                        enemyUnit.triggerTrap((byte) (5 * chapter));
                    }
                    inFight = true;
                    battlefield.paint(graphics, directGraphics);
                    if (canAct(enemyUnit)) {
                        if (enemyUnit.hp <= 0) {
                            fromEnemyTurn = true;
                            startDeath(enemyUnit);
                        } else if (enemyUnit.kind == 3) {
                            state = 25;
                        } else {
                            activateNextUnit();
                        }
                        battlefield.fightMode = false;
                        inFight = false;
                    }
                } else {
                    battlefield.paint(graphics, directGraphics);
                    battlefield.fightMode = false;
                }
                focusUnit = null;
                return;
            case 17:
                if (animateBanner(graphics, (byte) 17)) {
                    activateNextTarget();
                    return;
                }
                break;
            case 18:
                if (animateBanner(graphics, (byte) 18)) {
                    activateNextUnit();
                    return;
                }
                break;
            case 19:
                // The unit-count check runs only on the frame where stateTimer equals 10. After 18
                // frames the state waits for the death animation to finish before removing the
                // unit.
                if (stateTimer == 10 && battlefield.playerUnits.size() <= 1) {
                    enterWinScene();
                }
                if (stateTimer >= 18) {
                    if (enemyTarget.deathDone) {
                        enemyTarget.setDead(true);
                        activateNextUnit();
                    }
                    return;
                }
                stateTimer++;
                return;
            case 20:
                if (stateTimer >= 18) {
                    if (victim.deathDone) {
                        // Experience and energy are only added while below 100 and 80, so a single
                        // reward can carry them past those values. levelExp is indexed by level -
                        // 1, so a unit's level must be at least 1.
                        if (activeUnit.exp < 100) {
                            activeUnit.exp += Unit.expReward[victim.level];
                        }
                        if (activeUnit.energy < 80) {
                            activeUnit.energy += Unit.energyReward[victim.level];
                        }
                        victim.setDead(true);
                        if (activeUnit.exp >= Unit.levelExp[activeUnit.level - 1]) {
                            levelUp(activeUnit);
                        } else if (battlefield.enemyUnits.size() > 0) {
                            // fromEnemyTurn decides whose turn resumes after a death. It is
                            // cleared here so the next death defaults to the player side.
                            if (fromEnemyTurn) {
                                activateNextUnit();
                            } else {
                                activateNextTarget();
                            }
                            fromEnemyTurn = false;
                        } else {
                            enterLoseScene();
                        }
                    }
                    return;
                }
                stateTimer++;
                return;
            case 21:
                switch (findAttackOrder(activeUnit, battlefield.enemyUnits)) {
                    case -1:
                        state = 26;
                        iconTimer = 0;
                        break;
                    case 1:
                        victim = enemyTarget;
                        tryEncounter();
                        break;
                    case 2:
                    case 3:
                        activeUnit.setActive(false);
                        activeUnit.followPath(movePath);
                        state = 23;
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                if (!activeUnit.moving && attackAfterMove) {
                    victim = enemyTarget;
                    tryEncounter();
                    return;
                }
                if (!activeUnit.moving) {
                    activateNextTarget();
                    return;
                }
                break;
            case 25:
                switch (findAttackOrder(enemyUnit, battlefield.enemyUnits)) {
                    case -1:
                    // Unlike state 9, a result of 3 here does not move the unit; it just shows the
                    // icon and clears counterAttacking.
                    case 3:
                        state = 13;
                        iconTimer = 0;
                        enemyUnit.counterAttacking = false;
                        break;
                    case 1:
                        setAttackFaceAtTarget(enemyUnit, enemyTarget);
                        break;
                    case 2:
                        enemyUnit.setActive(false);
                        enemyUnit.followPath(movePath);
                        state = 12;
                        break;
                    default:
                        break;
                }
                return;
            case 26:
                {
                    int x = activeUnit.pixelX + battlefield.offsetX;
                    int y = activeUnit.pixelY + battlefield.offsetY;
                    iconPanel.drawCell(graphics, x - 5, y - 40, 1, 1);
                    iconTimer++;
                    if (iconTimer >= 15) {
                        activateNextTarget();
                        return;
                    }
                    break;
                }
            case 27:
                {
                    drawBlackBars(graphics, 40, true);
                    // This centers the 160x70 frame on the 176x208 screen, at x 8 and y 69.
                    int y = (screenHeight - 70) / 2;
                    int x = (screenWidth - 160) / 2;
                    drawFrame(graphics, directGraphics, x, y, 160, 70, false, new boolean[]{true, true, true, true});
                    x += 10;
                    drawOutlinedText(graphics, "\u80dc\u5229\u6761\u4ef6\uff1a\u6d88\u706d\u6240\u6709\u654c\u4eba\u3002", x + 5,
                            y + 15, 16763904, 0);
                    drawOutlinedText(graphics, "\u7279\u522b\u63d0\u793a\uff1a\u653b\u51fb\u80cc\u540e\uff01", x + 5, y + 30,
                            16763904, 0);
                    drawSideLabels(graphics, null, "");
                    break;
                }
            default:
                break;
        }
    }

    // Slides the two banner halves together, then holds them for a few frames.
    private boolean animateBanner(Graphics graphics, byte bannerState) {
        int width = BattleCanvas.screenWidth;
        int x = (BattleCanvas.screenWidth - width) / 2;
        // With the 208-pixel screen this is 178 / 7 * 3, which gives 75 in integer division.
        int y = (screenHeight - 30) / 7 * 3;
        graphics.drawImage(bannerState == 17 ? playerBannerTop : enemyBannerTop,
                x + (width - playerBannerTop.getWidth()) / 2, y + (30 - playerBannerTop.getHeight()) / 2 - bannerOffset, 0);
        graphics.drawImage(bannerState == 17 ? playerBannerBottom : enemyBannerBottom,
                x + (width - playerBannerBottom.getWidth()) / 2, y + (30 - playerBannerBottom.getHeight()) / 2 + bannerOffset, 0);
        if (bannerOffset > 0) {
            bannerOffset -= 9;
        } else {
            if (bannerTimer >= 10) {
                return true;
            }
            bannerTimer++;
            bannerOffset = 0;
        }
        return false;
    }

    private void drawMessage(Graphics graphics) {
        if (messageVisible) {
            int width = screenWidth - 40;
            // The box is 136 pixels wide. Its height grows from 10 to 30 as messageOffset shrinks;
            // for one frame it is 34, at offset -2.
            drawFrameAt(graphics, 0, 2 + messageOffset, width, 30 - messageOffset * 2);
            if (messageTimer >= 8) {
                messageVisible = false;
            }
            messageTimer++;
            if (messageOffset > 0) {
                messageOffset -= 4;
                return;
            }
            drawText(graphics, messageText, 8, 9, 16777215, true);
            messageOffset = 0;
        }
    }
}
