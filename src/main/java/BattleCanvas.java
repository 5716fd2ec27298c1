/*
 * Runs the whole game on one full-screen canvas. run() requests a repaint every sleepTime
 * milliseconds and does the resource loading while screen is 1. paint() draws the page that screen
 * selects, and keyPressed() routes keys by the same value. On screen 2, drawScreen splits play by
 * phase: dialogue, level-up, chapter fades, and phase 4. In phase 4 either a chapter's cut-scene
 * script is interpreted from commandQueue (processCommands starts a step, runActionState polls
 * it), or the turn-based battle runs through the state machine shared by drawBattleState and
 * handleBattleKey. Most steps are frame-driven: a call sets screen, phase or state and starts a
 * fade or a unit animation, and a later frame moves on once flashFillRect or a unit flag reports
 * it is done.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Three nested selectors drive this class. screen picks the top-level page, phase picks the part
 * of play inside screen 2, and state (or actionState while a script runs) picks the step inside
 * phase 4. Many of these fields are static or public, so a change to one value affects every
 * method that branches on it.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
    /**
     * The six main menu entries. keyPressed maps menuCursor 0 to 5 onto new game, continue, panel
     * pages 1, 2 and 3, and the quit prompt, in this order. Entry 1 is greyed out and skipped by
     * the cursor while no save exists.
     */
    private static final String[] mainMenuLabels = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u4e8e\u6e38\u620f",
            "\u9000\u51fa\u6e38\u620f"};
    /**
     * The four pause entries. handlePauseMenuKey resumes on 0, opens panel pages 1 and 2 on
     * entries 1 and 2, and shows the battle quit prompt on 3. drawPauseMenu stacks them on
     * 17-pixel rows.
     */
    private static final String[] pauseMenuLabels = {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u7cfb\u7edf\u8bbe\u7f6e", "\u9000\u51fa\u6218\u6597"};
    /**
     * pandaSprite and diaoSprite animate pet kinds 1 and 0, both in the roster panel (drawPet) and
     * in the pet attack (animatePetAttack). unitSprite, loaded in the constructor, is the
     * animation on the loading screen.
     */
    public SpriteAnimation pandaSprite;
    public SpriteAnimation diaoSprite;
    public SpriteAnimation unitSprite;
    public SpriteAnimation fireEffect;
    public SpriteAnimation lightEffect;
    public SpriteAnimation magicEffect;
    /**
     * Battle step inside phase 4 when no script runs. 0 and 1 are the command bubbles, 4 the
     * action bubble, and 6, 7, -2 and -3 the cursor selections for move, attack, trap and pet. 2
     * and 12 are walks, 8, 10, 14 and 15 attack, pet and trap exchanges, 9 and 25 enemy decisions,
     * 13, 24 and 26 sleep icons, 17 and 18 banners, and 19 and 20 deaths.
     */
    public byte state;
    /**
     * Pixels the -105 pan adds to the battlefield offset each frame: a quarter tile, carrying the
     * sign of the distance still to go.
     */
    private byte panStepX;
    private byte panStepY;
    /**
     * messageOffset, messageText and messageTimer drive the short popup started by showMessage.
     * drawMessage opens its frame over four frames and hides it after it has been drawn nine
     * times.
     */
    private byte messageOffset;
    private String messageText;
    private byte messageTimer;
    /**
     * fadingIn, fadeColor and fadeActive are the shared state of flashFillRect, set by initFade.
     * fadeColor holds the current ARGB overlay, whose alpha byte moves by 0x22 per frame.
     */
    public static boolean fadingIn;
    public static int fadeColor;
    public static boolean fadeActive;
    /**
     * Four attack lines, one per direction index 0 to 3, built by buildAttackAreas. Each slot is
     * either null or a cell array whose first two values are column and row.
     */
    public byte[][][] attackAreas;
    /**
     * One above the chapter whose script is queued. finishScript subtracts one again to choose
     * what follows the script.
     */
    public static byte scriptNumber;
    /**
     * Frame counter. startPhase, startDeath and script command 16 reset it. The death states 19
     * and 20 wait for it to reach 18, and runActionState bumps it once per frame.
     */
    private byte stateTimer;
    /**
     * Whether the panel or quit prompt was opened from the pause menu. Leaving returns to screen 2
     * when it is set and to the main menu (screen 3) when it is not.
     */
    private boolean fromBattle;
    /**
     * Set by flashFillRect when a fade has finished and cleared by initFade. Screens 4, 5 and 12
     * ignore their confirm keys until it is set, so a fade cannot be cut short.
     */
    private static boolean fadeDone;
    /**
     * Top-level page. -2 is the wipe, -1 the sound question, 0 the logos, 1 loading, 2 play, 3 the
     * main menu, 4 the chapter intro, 5 defeat, 6 victory, 7 the quit prompt, 8 the panel, 9 the
     * new-game prompt shown when a save exists, 12 the ending pages and 13 the title prompt. 11
     * falls back to 3.
     */
    public static byte screen;
    /**
     * Map cell under the selection cursor, as column and row. drawCursor shifts odd rows right by
     * half a tile.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Cells of the size x size area around a unit from rangeTiles, stored row by row, with null
     * where the diamond or the map ends. The positions indexOfCell returns in it are the goal
     * indices findPath and findRoute expect.
     */
    public byte[][] moveArea;
    /**
     * One screen row of 4444 pixels for drawWipe. It is dropped once the wipe ends.
     */
    short[] rowPixels = new short[176];
    private byte rosterArrowOffset;
    /**
     * Chooses the key layout for the map cursor. When it is false, the cursor selection states in
     * handleBattleKey turn each arrow a quarter step before moving. It is stored as "0" or "1" in
     * the "ctrl" record.
     */
    public static boolean controlSchemeOne = true;
    /**
     * Script step polled by runActionState. processCommands sets it from each command token.
     */
    private byte actionState;
    public Unit enemyUnit;
    public Unit activeUnit;
    public Unit focusUnit;
    /**
     * Countdown for the script steps -104, -98 and -97.
     */
    private byte actionTimer;
    /**
     * Number of frames each entry of logoImages stays up, matched by index.
     */
    private int[] logoDurations;
    /**
     * DirectGraphics for the current Graphics, refreshed at the start of every paint.
     * flashFillRect, drawFrame and drawWipe need it for translucent fills, flipped corner images
     * and reading back pixels.
     */
    public static DirectGraphics directGraphics;
    /**
     * True once currentLine holds the last piece of the current dialogue line, so the next confirm
     * moves to the next line instead of to the next piece.
     */
    boolean lineComplete;
    boolean hasSpeaker;
    /**
     * dialogIndex walks dialogLines from 0. dialogActive gates the dialogue keys in phase 3 and is
     * cleared after the last line.
     */
    private byte dialogIndex;
    private boolean dialogActive;
    private byte dialogLineCount;
    /**
     * Characters per dialogue piece. drawTextBox shows a piece in rows of half this length, so 26
     * gives two rows of 13.
     */
    byte lineLength;
    /**
     * Unit id of the current speaker, parsed from the "id:" prefix of a line. It chooses the
     * portrait and the name in the text box.
     */
    byte speakerId;
    String currentLine;
    /**
     * Script tokens and their operands in reading order, followed by the "-111" end token.
     * nextOperand consumes them from the front.
     */
    private Vector commandQueue;
    /**
     * The token array of the current script, filled by loadScript and copied into commandQueue by
     * prepareMessages.
     */
    private Object[] scriptTokens;
    private String[] dialogLines;
    public Image cursorImage;
    public static Panel deadSprite;
    public Panel arrowSprite;
    public Panel statusPanel;
    public Image pointerImage;
    public Panel sleepIcons;
    public Panel trapIcons;
    /**
     * Ending page shown on screen 12, counted up to endingPageCount - 1 by confirm keys.
     */
    private byte endingPage;
    private byte endingPageCount;
    /**
     * recordFirstStep lets the first chooseBestStep call of a findRoute store its chosen cell in
     * firstStepX and firstStepY. The retry with avoidFirstStep then penalises that cell once.
     */
    private boolean recordFirstStep;
    private byte firstStepX;
    private byte firstStepY;
    /**
     * While set, drawScreen draws only the pause menu, and keys on screen 2 go to
     * handlePauseMenuKey.
     */
    public static boolean pauseMenuOpen;
    /**
     * Chapter index 0 to 11 into mapTypeIndex, STAGE_TYPES and levelSoundIndex. It also selects
     * the script and the intro text, and saveProgress stores it as "plan".
     */
    public byte chapter;
    /**
     * Per-chapter value passed to Battlefield.loadTiles by loadMap, indexed by chapter.
     */
    private static final byte[] STAGE_TYPES;
    /**
     * Part of play on screen 2. 0 and 1 are plain map views, 3 dialogue, 4 battle or script, 6
     * level-up, 13 the fade to the next chapter, and 14 the fade into a chapter's script.
     */
    public static byte phase;
    /**
     * wipeLength is the height of the stretched lines drawWipe draws below row wipeY. Each step
     * moves the row down 5 pixels and shortens the lines by 5; starting at 208, the wipe ends
     * after 30 steps, when the length reaches 58.
     */
    int wipeLength;
    int wipeY = 0;
    /**
     * Set by finishScript so that the phase 13 fade keeps drawing the black bars of the cut scene.
     * advanceChapter clears it.
     */
    private boolean afterScript;
    /**
     * First visible line of the panel text, and the text's line count. Nine lines show at a time.
     */
    private byte textScroll;
    private byte textLineCount;
    public boolean inFight;
    /**
     * Halves of the turn banners: the player pair for state 17 and the enemy pair for state 18.
     * playerBannerTop also heads the victory screen and enemyBannerTop the defeat screen.
     */
    public Image playerBannerTop;
    public Image enemyBannerTop;
    /**
     * Soft key icons drawn by drawSideLabels, cell 1 at the lower left and cell 2 at the lower
     * right.
     */
    public Panel buttonSprite;
    public static Image cornerImage1;
    public static Image cornerImage2;
    private Image coverImage;
    public Image unitImage;
    public static Image shadowImage;
    public Image playerBannerBottom;
    public Image enemyBannerBottom;
    public Panel portraitPanel;
    /**
     * One-shot flag raised before a fade by attackVictim, beginTrapSequence and preparePetAttack.
     * States 8 and 15 and script step 15 start their blow or trap reaction on the first frame
     * after the fade, then clear it.
     */
    public boolean attackPending;
    /**
     * True while the showMessage popup is on screen.
     */
    private boolean messageVisible;
    /**
     * Set when evaluateMoves returns 2. The walking states 12 and 23 then attack enemyTarget once
     * the unit stops.
     */
    private boolean attackAfterMove;
    /**
     * True from startChapterScript until finishScript. Phase 4 then runs runActionState instead of
     * the battle states, and keys can only end a -106 step.
     */
    public static boolean scriptRunning;
    /**
     * Chosen at random by attackVictim for units with a skill. State 8 then waits for a fade and
     * calls startAttack with true.
     */
    private boolean specialAttack;
    /**
     * Read from the "record" entry at start-up and set by saveProgress. It enables "continue" and
     * the new-game prompt.
     */
    private boolean saveExists;
    /**
     * Set when an enemy dies on a trap during its own turn, so that state 20 continues with the
     * next enemy instead of the next player unit.
     */
    private boolean fromEnemyTurn;
    /**
     * Drops keys that arrive while keyPressed is still handling one. Every path through keyPressed
     * clears it again.
     */
    private boolean inputBusy;
    /**
     * Map file number per chapter: 0 for chapters 0 to 2, 1 for 3 to 5, and 2 for 6 to 11. loadMap
     * builds "/res/<n>.mpd" and "/res/<n>.bin" from it, and its length of 12 is the chapter limit
     * advanceChapter checks.
     */
    private static final byte[] mapTypeIndex = {0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2};
    public static int frameCounter;
    public static boolean animating;
    // Step gate for loading extra art, map, and sound resources.
    private static byte loadStage;
    private Image[] logoImages;
    private byte logoIndex;
    private byte logoTimer;
    /**
     * Created by the first loadMap and reset for every map. It holds the units, marks, traps,
     * height map and the scrolling view.
     */
    public Battlefield battlefield;
    /**
     * Panel page for screen 8: 0 roster, 1 and 3 text pages, 2 settings.
     */
    private byte panelPage;
    /**
     * Cursor of both the main menu and the pause menu. The pause key resets it to 0 before the
     * pause menu opens.
     */
    private byte menuCursor;
    /**
     * Slide-in distance of the command bubble labels. setTurnState sets it to 24, and
     * drawCommandBubble shrinks it by 10 per frame.
     */
    private static byte bubbleOffset;
    /**
     * Roster member on panel page 0, or settings row on page 2. openPanel resets it to 0.
     */
    private byte selectedIndex;
    /**
     * Music file per chapter. loadMap plays "/res/<n + 1>.mid", so chapter 3 with value 2 gets
     * "/res/3.mid".
     */
    private static final byte[] levelSoundIndex = {0, 1, 1, 2, 3, 2, 4, 4, 1, 4, 4, 2};
    public Image rectImage;
    private boolean promptHidden;
    /**
     * Bob of the continue arrows, cycling 0 to 4 pixels.
     */
    private byte arrowFrame;
    static Image digitImage;
    /**
     * Frame count for the blinking title prompt on screen 13.
     */
    private byte blinkCounter;
    boolean wipeRunning;
    /**
     * Route of cells handed to Unit.followPath, left by findRoute or findPath. It is null when the
     * last search found no route.
     */
    public Vector movePath;
    /**
     * Pathfinding grid two cells wider than moveArea, with the unit at its centre. chooseBestStep
     * reads slot (row * width + column) of it.
     */
    public byte[][] outerArea;
    /**
     * Pet attack state: petHitPending stays set until the hit lands, petX and petY place the panda
     * and the end point of the eagle, and petKind selects the animation.
     */
    public boolean petHitPending;
    public int petX;
    public int petY;
    public byte petKind;
    public int diaoX;
    public int diaoY;
    /**
     * Bob offset and top-left corner of the pointer drawn above the cursor. drawUnitInfo writes
     * the focused unit's name relative to markerX and markerY.
     */
    private byte markerBob;
    public int markerX;
    public int markerY;
    /**
     * Bubble state the action bubble's DOWN key returns to. Bubbles 0 and 1 record themselves here
     * on UP.
     */
    public byte lastState;
    /**
     * State that back (-7) restores in the cursor selection states. startRangeSelect records it.
     */
    public byte returnState;
    // Saved map-pixel x coordinate so canceling a move can restore the unit.
    public int savedPixelX;
    // Saved map-pixel y coordinate so canceling a move can restore the unit.
    public int savedPixelY;
    // Saved map column so canceling a move can restore the unit.
    public byte savedTileX;
    // Saved map row so canceling a move can restore the unit.
    public byte savedTileY;
    /**
     * Facing that bubble 1's undo writes back. Bubble 0 saves it when the move selection opens.
     */
    public byte savedFacing;
    /**
     * Confirm latch of the intro, defeat and ending screens. It blocks further keys until the fade
     * it started has finished.
     */
    private boolean confirmed;
    /**
     * How drawCursor draws the cell: 0 and 3 draw the cursor image and 1 the trap icon of
     * activeUnit.trapId. Any other value draws only the pointer.
     */
    public byte cursorMode;
    /**
     * Unit the current attacker aims at: the planned target in enemy turns and automatic turns, or
     * the target of a scripted attack.
     */
    private Unit enemyTarget;
    /**
     * Unit ids that the -98 and -97 script steps mark.
     */
    byte[] markIds;
    /**
     * Index of the next unit to receive the turn in the current side's list. startPhase resets it,
     * so each banner starts from the first unit.
     */
    private byte turnStep;
    /**
     * Unit hit by the active player unit, or the unit that is dying in state 20.
     */
    private Unit victim;
    /**
     * Remaining inset of the growing black bars in drawBlackBars. 0 means the bars are full.
     */
    private byte barInset;
    private boolean running;
    /**
     * Bottom bar text shown by script step -106.
     */
    private String messageText2;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Set by findRoute for the retry. chooseBestStep clears it the first time it penalises the
     * remembered cell.
     */
    private boolean avoidFirstStep;
    /**
     * Milliseconds run() sleeps per frame. The default of 40 makes the frame-count timers run at
     * about 25 frames per second or fewer.
     */
    private byte sleepTime;
    /**
     * chapterMusic loops during scripts and battle; introMusic plays behind the chapter 0 intro;
     * soundEffects holds the ten short sounds loaded at start-up.
     */
    MidiPlayer chapterMusic;
    MidiPlayer introMusic;
    MidiPlayer soundEffects;
    /**
     * Current and final pan positions in map pixels for script step -105. The pan ends when both
     * pairs are equal.
     */
    private int panX;
    private int panY;
    private int panEndX;
    private int panEndY;
    /**
     * Frames a sleep icon has been shown. Reaching 15 ends the unit's turn.
     */
    private byte iconTimer;
    /**
     * bannerOffset slides the banners and the victory frame in, and bannerTimer holds them. The
     * script steps -102 and -101 reuse bannerTimer as their 20-frame count.
     */
    private int bannerOffset;
    private byte bannerTimer;
    private boolean bannerDone;
    /**
     * Trap kind read from the unit that stepped on a trap. trapReactionDone chooses the frozen or
     * confused outcome from it.
     */
    public byte trapType;
    /**
     * Lines of the panel or ending text. It is rebuilt when null.
     */
    private String[] textLines;

    static {
        STAGE_TYPES = new byte[]{0, 1, 2, 0, 1, 0, 0, 1, 2, 3, 2, 2};
    }

    /**
     * Sets the 176x208 screen size and the start values, then queues one logo shown for 120
     * frames. A missing logo image is only printed, but a missing dcren image or data file throws
     * out of the constructor.
     */
    public BattleCanvas() throws Exception {
        wipeLength = 208;
        wipeRunning = true;
        rosterArrowOffset = 0;
        textLines = null;
        fromEnemyTurn = false;
        barInset = 30;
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
            logoImages = new Image[]{Image.createImage("/res/logo2.png")};
            logoDurations = new int[]{120};
            screen = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        unitImage = Image.createImage("/res/dcren.png");
        unitSprite = new SpriteAnimation("/res/dcren.dat", unitImage);
    }

    /**
     * Ends a dialogue that was started outside a script: phase 4 resumes, with the info box on the
     * unit that spoke last.
     */
    private void endDialogue() {
        phase = 4;
        focusUnit = activeUnit;
    }

    /**
     * Starts one side's round. State 17 or 18 shows that side's banner, turnStep 0 starts again
     * from the first unit, bannerOffset 20 lets the banner halves slide in, and the full viewport
     * and null focus hide the previous unit's info box.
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
     * Hands the turn to the next player unit, counted by turnStep; when none is left the enemy
     * banner starts.
     */
    private void activateNextPlayerUnit() {
        phase = 4;
        // Units are handed out in list order by index, one per call.
        if (turnStep >= battlefield.playerUnits.size()) {
            startPhase((byte) 18);
            return;
        }
        activeUnit = (Unit) battlefield.playerUnits.elementAt(turnStep++);
        cursorX = activeUnit.tileX;
        cursorY = activeUnit.tileY;
        battlefield.scrollTo(cursorX, cursorY, true);
        // State 0 opens the first command bubble over the unit.
        setTurnState((byte) 0);
    }

    /**
     * Hands the turn to the next enemy, counted by turnStep, for the decision of state 9; when none
     * is left the player banner starts. A unit frozen by a trap shows the icon of state 24 instead,
     * and thaws.
     */
    private void activateNextEnemy() {
        if (turnStep >= battlefield.enemyUnits.size()) {
            startPhase((byte) 17);
            return;
        }
        // enemyTarget and attackAfterMove are cleared so that the plan of the previous enemy
        // cannot carry over to this one.
        enemyUnit = (Unit) battlefield.enemyUnits.elementAt(turnStep++);
        enemyTarget = null;
        attackAfterMove = false;
        cursorX = enemyUnit.tileX;
        cursorY = enemyUnit.tileY;
        battlefield.scrollTo(cursorX, cursorY, true);
        if (enemyUnit.frozen) {
            enemyUnit.frozen = false;
            iconTimer = 0;
            state = 24;
        } else {
            // The decision of state 9 plans over this unit's move range.
            showMoveRange(enemyUnit, enemyUnit.areaSize);
            state = 9;
        }
    }

    /**
     * run() calls runLoadStage while the screen is 1, and it loads the given stage.
     */
    private void startLoading(byte stage) {
        loadStage = stage;
        screen = 1;
    }

    /**
     * Enters the map selection of state 6, -2 or -3 over the 7x7 range; back returns to the state
     * it came from.
     */
    private void startRangeSelect(Unit unit, byte newState) {
        showMoveRange(unit, (byte) 7);
        returnState = state;
        setTurnState(newState);
    }

    /**
     * Ends the chapter intro: phase 14 fades the map in and starts the chapter's script.
     */
    private void closeChapterIntro() {
        screen = 2;
        phase = 14;
        initFade(false);
    }

    /**
     * Leaves the victory screen for the next chapter, through phase 13 as story chapters do.
     */
    private void advanceScreen() {
        screen = 2;
        fadeToNextChapter();
    }

    /**
     * Switches the sound of settings row 0; muting stops the music.
     */
    private void toggleSound() {
        MidiPlayer.muted = !MidiPlayer.muted;
        if (MidiPlayer.muted) {
            if (chapterMusic != null) {
                chapterMusic.stop();
            }
            if (introMusic != null) {
                introMusic.stop();
            }
        }
    }

    /**
     * Stores the sound switch where runLoadStage reads it, "1" meaning muted.
     */
    private void saveSoundSetting() {
        writeRecord("sound", "close", MidiPlayer.muted ? "1" : "0");
    }

    /**
     * Restarts the popup even if one is already showing: the frame opens again from offset 10, and
     * the new text stays for nine frames.
     */
    private void showMessage(String text) {
        messageVisible = true;
        messageTimer = 0;
        this.messageText = text;
        messageOffset = 10;
    }

    /**
     * Starts a fade for flashFillRect. With fadeIn the overlay starts transparent (0) and darkens;
     * otherwise it starts at 0xEE000000 (which is -301989888) and clears. fadeDone is cleared, so
     * the screens that wait on it hold their keys.
     */
    private void initFade(boolean fadeIn) {
        BattleCanvas.fadingIn = fadeIn;
        fadeColor = fadeIn ? 0 : -301989888;
        fadeActive = true;
        fadeDone = false;
    }

    /**
     * Unlike tryPetAttack, no range check is made here; any unit under the cursor is accepted.
     */
    private void tryAttack() {
        // The victim must come from findUnitAt, so only an enemy can be attacked, or a player unit
        // when the active unit has pet 2.
        victim = findUnitAt((byte) cursorX, (byte) cursorY);
        if (victim != null) {
            attackVictim();
            return;
        }
        showMessage("\u4e0d\u80fd\u653b\u51fb!");
    }

    private void tryPetAttack() {
        if (indexOfCell(moveArea, (byte) cursorX, (byte) cursorY) >= 0) {
            victim = findUnitAt((byte) cursorX, (byte) cursorY);
            if (victim != null) {
                battlefield.playerUnits.contains(victim);
                state = 14;
                battlefield.setViewport(0, 0, screenWidth, screenHeight);
                // The victim's mark is cleared and the pet attack is paid for before state 14
                // plays the exchange.
                victim.setAlerted(false);
                preparePetAttack(activeUnit.petId);
                activeUnit.payPetAttack();
            } else {
                showMessage("\u4e0d\u80fd\u653b\u51fb!");
            }
            return;
        }
        showMessage("\u4e0d\u80fd\u653b\u51fb!");
    }

    /**
     * Finds the first enemy on the four attack lines, trying directions 0 to 3 and, within each
     * direction, the enemies in list order. State 7 then starts with the cursor and the info box
     * on that enemy. Without one a message appears and the state stays as it was.
     */
    private void findEnemyInRange() {
        buildAttackAreas(activeUnit);
        boolean found = false;
        Unit enemy = null;
        int direction = 0;

        // The labelled loop leaves at the first hit, so enemy is only meaningful when found is
        // set.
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

    /**
     * Hands a unit that stepped on a trap to state 15. trapType chooses the outcome
     * trapReactionDone applies, and the fade defers triggerTrap until its first finished frame.
     */
    private void beginTrapSequence(Unit unit) {
        state = 15;
        trapType = unit.trapKind;
        attackPending = true;
        initFade(true);
    }

    // Clears the map marks and builds the attack line in each of the four directions.
    private void buildAttackAreas(Unit unit) {
        byte tileX = (byte) unit.tileX;
        byte tileY = (byte) unit.tileY;
        // attackRange only decides between a one-cell line (range 0) and the three-slot line
        // attackLine builds for any other value.
        byte range = unit.attackRange;
        for (int row = 0; row < battlefield.columns; row++) {
            for (int col = 0; col < battlefield.rows; col++) {
                battlefield.marks[row][col] = 0;
            }
        }
        // The lines are kept by direction index, and findEnemyInRange searches them in that order.
        attackAreas = new byte[4][][];
        attackAreas[0] = attackLine(tileX, tileY, (byte) 0, range);
        attackAreas[1] = attackLine(tileX, tileY, (byte) 1, range);
        attackAreas[2] = attackLine(tileX, tileY, (byte) 2, range);
        attackAreas[3] = attackLine(tileX, tileY, (byte) 3, range);
    }

    private void showMoveRange(Unit unit, byte size) {
        buildMoveRange(unit, size);
    }

    /**
     * Rebuilds the marks, moveArea and outerArea for a unit. Free cells of the size x size diamond
     * get mark 1, the unit's own cell is marked as well, and outerArea becomes the size + 2 grid
     * that findPath walks. The cursor moves onto the unit.
     */
    private void buildMoveRange(Unit unit, byte size) {
        // marks is indexed by column first and row second, so the outer loop runs over
        // battlefield.columns.
        for (int row = 0; row < battlefield.columns; row++) {
            for (int col = 0; col < battlefield.rows; col++) {
                battlefield.marks[row][col] = 0;
            }
        }
        cursorX = unit.tileX;
        cursorY = unit.tileY;
        moveArea = rangeTiles(unit, size);
        // rangeTiles must return at least size * size entries; null entries are skipped.
        int count = size * size;
        for (int index = 0; index < count; index++) {
            byte[] cell;
            // Null slots (outside the diamond or off the map) and cells that isBlocked rejects
            // stay unmarked.
            if ((cell = moveArea[index]) != null && !battlefield.isBlocked(cell[0], cell[1], true, false)) {
                battlefield.marks[cell[0]][cell[1]] = 1;
            }
        }
        // The unit's own cell is marked whatever isBlocked said about it, so it always shows as
        // part of the range.
        if (battlefield.marks[unit.tileX][unit.tileY] != 1) {
            battlefield.marks[unit.tileX][unit.tileY] = 1;
        }
        // For size 7 this is a 9x9 grid of 81 slots, and its centre, column 4 and row 4, is the
        // unit's cell.
        outerArea = rangeTiles(unit, (byte) (size + 2));
    }

    // Scans the part of the move area that faces each target for a reachable attack cell.
    private boolean hasAttackableTarget(Unit unit, Vector targets) {
        for (int t = 0; t < targets.size(); t++) {
            Unit target = (Unit) targets.elementAt(t);
            byte direction = Battlefield.direction(unit.tileX, unit.tileY, target.tileX, target.tileY);
            // half is the number of slots scanned for one direction: 25 of the 49 slots of a 7x7
            // area.
            int half = moveArea.length / 2 + 1;
            switch (direction) {
                case 0:
                    // Direction 0 scans the upper rows of the area, starting from the first slot.
                    for (int index = 0; index < half; index++) {
                        if (canAttackCell(moveArea[index])) {
                            return true;
                        }
                    }
                    break;
                case 1:
                    // Direction 1 scans from the last slot backwards and stops above slot half.
                    for (int index = moveArea.length - 1; index > half; index--) {
                        if (canAttackCell(moveArea[index])) {
                            return true;
                        }
                    }
                    break;
                case 2:
                    {
                        // Direction 2 walks the columns from the left, from the bottom row
                        // upwards. Once the index would fall below size it restarts at the bottom
                        // of the next column.
                        byte size = unit.areaSize;
                        int column = 0;
                        int index = size * (size - 1);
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
                        // Direction 3 walks the same way from the rightmost column, starting at
                        // the last slot.
                        byte size = unit.areaSize;
                        int column = 0;
                        int index = size * size - 1;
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
        // Only a target inside the unit's moveArea is considered; for any other target the result
        // is -1 at once.
        if (indexOfCell(moveArea, (byte) target.tileX, (byte) target.tileY) > -1) {
            // Back side first
            byte[] backTile;
            if ((backTile = this.battlefield.adjacentTile(target.tileX, target.tileY, Battlefield.opposite(target.facing), true)) != null
                    && backTile[0] == unit.tileX && backTile[1] == unit.tileY) {
                return 1;
            }
            // A free side cell with a route found by planRouteTo returns 2, and movePath then
            // holds that route. A blocked or unreachable cell falls through to the next side.
            if (backTile != null && !this.battlefield.isBlocked(backTile[0], backTile[1], true, false)
                    && planRouteTo(backTile, unit, target)) {
                return 2;
            }
            // Then the two flanks
            byte[] firstFlankTile;
            if ((firstFlankTile = this.battlefield.adjacentTile(target.tileX, target.tileY, sideDirections(target.facing)[0], true)) != null
                    && firstFlankTile[0] == unit.tileX && firstFlankTile[1] == unit.tileY) {
                return 1;
            }
            if (firstFlankTile != null && !this.battlefield.isBlocked(firstFlankTile[0], firstFlankTile[1], true, false)
                    && planRouteTo(firstFlankTile, unit, target)) {
                return 2;
            }
            byte[] secondFlankTile;
            if ((secondFlankTile = this.battlefield.adjacentTile(target.tileX, target.tileY, sideDirections(target.facing)[1], true)) != null
                    && secondFlankTile != null && secondFlankTile[0] == unit.tileX && secondFlankTile[1] == unit.tileY) {
                return 1;
            }
            if (secondFlankTile != null && !this.battlefield.isBlocked(secondFlankTile[0], secondFlankTile[1], true, false)
                    && planRouteTo(secondFlankTile, unit, target)) {
                return 2;
            }
            // Finally the front
            byte[] frontTile;
            if ((frontTile = this.battlefield.adjacentTile(target.tileX, target.tileY, target.facing, true)) != null
                    && frontTile[0] == unit.tileX && frontTile[1] == unit.tileY) {
                return 1;
            }
            if (frontTile != null && !this.battlefield.isBlocked(frontTile[0], frontTile[1], true, false)
                    && planRouteTo(frontTile, unit, target)) {
                return 2;
            }
        }
        return -1;
    }

    /**
     * True for a free cell of moveArea that findPath can reach. The route found stays in movePath,
     * and state 9 follows it when evaluateMoves returns 3.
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

    /**
     * Shows the quit prompt; fromBattle decides where back returns to and what confirm ends.
     */
    private void showQuitConfirm(boolean inBattle) {
        this.fromBattle = inBattle;
        screen = 7;
    }

    /**
     * Returns the position of cell (x, y) in a cell array, skipping null slots, and -1 when the
     * cell is absent or cells is null. The first slot is read before the length is checked, so a
     * non-null array must have at least one slot.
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
        // Example: goal (3, 2) and current step (3, 4). Candidate (3, 3) costs 1, candidate (2, 4)
        // costs 1 + 2 = 3, and candidate (3, 5) costs 3 plus 1 because it lies beyond the step on
        // the goal's column, so 4.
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
                // The speaker id is the number before the first colon, for example -9 in "-9:...".
                // Its unit becomes activeUnit, after the previous speaker's speaking flag is
                // cleared.
                speakerId = Byte.parseByte(line.substring(0, line.indexOf(":")));
                if (activeUnit != null) {
                    activeUnit.speaking = false;
                }
                activeUnit = battlefield.unitById(speakerId);
                activeUnit.setAlerted(false);
                // The prefix is removed from the stored line, so later pieces of the same line
                // carry only text.
                dialogLines[dialogIndex] = dialogLines[dialogIndex].substring(dialogLines[dialogIndex].indexOf(":") + 1);
                String text;
                if ((text = dialogLines[dialogIndex]).length() > lineLength) {
                    lineComplete = false;
                    currentLine = text.substring(0, lineLength);
                    // The rest of the text is written back into dialogLines, so the next confirm
                    // calls this method again for the next piece. Example: a 40-character line
                    // first shows characters 0 to 25, then the last 14 with lineComplete set.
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

    /**
     * Draws and advances one frame of the battle step in state, after drawScreen has painted the
     * battlefield. Cursor states only switch on the marks, bubble states draw their labels, and
     * waiting states poll unit flags such as moving, acting, hurt and deathDone, moving on to the
     * next step when the flags clear. unit is the activeUnit passed by drawScreen.
     */
    private void drawBattleState(Graphics graphics, Unit unit) throws Exception {
        switch (state) {
            case -4:
                return;
            // -3 and -2 are the pet and trap target selections. cursorMode 3 and 1 choose how
            // drawCursor shows the cell.
            case -3:
                showMarksAndCursor();
                cursorMode = 3;
                return;
            case -2:
                showMarksAndCursor();
                cursorMode = 1;
                return;
            // The four labels sit above, left of, right of and below the unit, matching the keys
            // handleBattleKey reads in this state: UP, LEFT, RIGHT and DOWN.
            case 0:
                drawCommandBubble(graphics, activeUnit, new String[]{"\u884c", "\u4f11", "\u505c", "\u79fb"});
                focusUnit = null;
                return;
            case 1:
                drawCommandBubble(graphics, activeUnit, new String[]{"\u884c", "\u4f11", "\u505c", "\u8fd4"});
                focusUnit = null;
                return;
            // Waits for the walk started by tryMoveHero. When it ends, the unit gets bubble 1,
            // whose DOWN key can undo the move.
            case 2:
                if (!activeUnit.moving) {
                    activeUnit.setAlerted(false);
                    lastState = state;
                    setTurnState((byte) 1);
                } else {
                    battlefield.showCursor = true;
                }
                focusUnit = null;
                return;
            // The trap and pet labels are left out (null) when the unit has no trap or no pet, and
            // handleBattleKey also refuses those keys then.
            case 4:
                drawCommandBubble(graphics, activeUnit,
                        new String[]{"\u653b", unit.trapId > -1 ? "\u9677" : null, unit.petId > -1 ? "\u5ba0" : null, "\u8fd4"});
                focusUnit = null;
                return;
            case 6:
                showMarksAndCursor();
                cursorMode = 0;
                return;
            // State 7 shows the attack lines that buildAttackAreas marked.
            case 7:
                battlefield.showMarks = true;
                battlefield.showCursor = true;
                cursorMode = 0;
                return;
            // A normal attack waits until the attacker stops acting and the victim's hurt reaction
            // ends. A special attack first waits for the fade, paints the battlefield over it, and
            // starts the skill attack on the first finished frame; the death check follows in both
            // cases.
            case 8:
                if (specialAttack) {
                    battlefield.fightMode = true;
                    inFight = true;
                    if (flashFillRect(graphics, 0, 0, screenWidth, screenHeight)) {
                        if (attackPending) {
                            attackPending = false;
                            activeUnit.startAttack(true, victim, (byte) getDamage(activeUnit, victim));
                        }
                        inFight = true;
                        battlefield.paint(graphics, directGraphics);
                        if (!activeUnit.acting && !victim.hurt) {
                            if (victim.hp <= 0) {
                                startDeath(victim);
                            } else {
                                activateNextPlayerUnit();
                            }
                            specialAttack = false;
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
                        activateNextPlayerUnit();
                    }
                }
                focusUnit = null;
                return;
            // The enemy decides with the player units as targets: -1 shows the sleep icon, 1
            // attacks from where it stands, and 2 and 3 walk along movePath, where 2 also attacks
            // on arrival.
            case 9:
                switch (evaluateMoves(enemyUnit, battlefield.playerUnits)) {
                    case -1:
                        enemyTarget = null;
                        state = 13;
                        iconTimer = 0;
                        break;
                    case 1:
                        faceAndAttack(enemyUnit, enemyTarget);
                        break;
                    case 2:
                    case 3:
                        enemyUnit.setAlerted(false);
                        enemyUnit.followPath(movePath);
                        state = 12;
                        break;
                    default:
                        break;
                }
                return;
            // After an enemy's blow, a dead target starts its death. A confused attacker is
            // cleared, and the sleep icon then shows over enemyTarget, which becomes enemyUnit.
            // Otherwise the next enemy gets the turn.
            case 10:
                if (!enemyUnit.acting && !enemyTarget.hurt) {
                    if (enemyTarget.hp <= 0) {
                        startDeath(enemyTarget);
                    } else if (enemyUnit.confused) {
                        enemyUnit.confused = false;
                        state = 13;
                        iconTimer = 0;
                        enemyUnit = enemyTarget;
                    } else {
                        activateNextEnemy();
                    }
                    return;
                }
                break;
            case 11:
                return;
            // During an enemy walk, a unit standing on a trap goes to the trap sequence at once.
            // When the walk ends it attacks if the plan said so, and passes the turn otherwise.
            case 12:
                if (enemyUnit.onTrap) {
                    beginTrapSequence(enemyUnit);
                    return;
                }
                if (!enemyUnit.moving && attackAfterMove) {
                    faceAndAttack(enemyUnit, enemyTarget);
                    return;
                }
                if (!enemyUnit.moving) {
                    activateNextEnemy();
                    return;
                }
                break;
            // States 13 and 24 keep a sleep icon above the enemy for 15 frames; 24 draws a
            // different icon cell.
            case 13:
            case 24:
                {
                    int x = enemyUnit.pixelX + battlefield.offsetX;
                    int y = enemyUnit.pixelY + battlefield.offsetY;
                    sleepIcons.drawCell(graphics, x - 5, y - 40, 1, state == 24 ? 2 : 1);
                    iconTimer++;
                    if (iconTimer >= 15) {
                        activateNextEnemy();
                        return;
                    }
                    break;
                }
            // Pet attack: waits until scrolling stops, fades, then plays the pet animation until
            // animatePetAttack reports the end. finishAttack and the death check follow.
            case 14:
                if (battlefield.scrolling) {
                    return;
                }
                battlefield.fightMode = true;
                inFight = true;
                if (flashFillRect(graphics, 0, 0, screenWidth, screenHeight)) {
                    battlefield.paint(graphics, directGraphics);
                    if (animatePetAttack(graphics, victim)) {
                        battlefield.fightMode = false;
                        inFight = false;
                        activeUnit.finishAttack();
                        if (victim.hp <= 0) {
                            startDeath(victim);
                        } else {
                            activateNextPlayerUnit();
                        }
                    }
                } else {
                    battlefield.paint(graphics, directGraphics);
                    battlefield.fightMode = false;
                }
                focusUnit = null;
                return;
            // Trap sequence: after the fade, triggerTrap runs once with 5 * chapter, for example
            // 20 in chapter 4. Then the state waits for trapReactionDone.
            case 15:
                battlefield.fightMode = true;
                inFight = true;
                if (flashFillRect(graphics, 0, 0, screenWidth, screenHeight)) {
                    if (attackPending) {
                        attackPending = false;
                        enemyUnit.triggerTrap((byte) (5 * chapter));
                    }
                    inFight = true;
                    battlefield.paint(graphics, directGraphics);
                    if (trapReactionDone(enemyUnit)) {
                        if (enemyUnit.hp <= 0) {
                            fromEnemyTurn = true;
                            startDeath(enemyUnit);
                        } else if (enemyUnit.trapKind == 3) {
                            state = 25;
                        } else {
                            activateNextEnemy();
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
            // States 17 and 18 play the banner; when it finishes, the first player unit or the
            // first enemy gets the turn.
            case 17:
                if (animateBanner(graphics, (byte) 17)) {
                    activateNextPlayerUnit();
                    return;
                }
                break;
            case 18:
                if (animateBanner(graphics, (byte) 18)) {
                    activateNextEnemy();
                    return;
                }
                break;
            // Death of a player unit. At frame 10 the game is lost if the player list holds at
            // most one unit. From frame 18 the turn passes to the next enemy once enemyTarget's
            // death animation is done.
            case 19:
                if (stateTimer == 10 && battlefield.playerUnits.size() <= 1) {
                    showDefeatScreen();
                }
                if (stateTimer >= 18) {
                    if (enemyTarget.deathDone) {
                        enemyTarget.setDead(true);
                        activateNextEnemy();
                    }
                    return;
                }
                stateTimer++;
                return;
            // Death of an enemy. The attacker gains the reward of the dead unit's level in exp
            // while its exp is below 100, and in energy while its energy is below 80. The caps are
            // checked before adding, so exp 95 with a reward of 10 ends at 105. Reaching
            // levelExp[level - 1] starts the level-up of phase 6.
            case 20:
                if (stateTimer >= 18) {
                    if (victim.deathDone) {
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
                            if (fromEnemyTurn) {
                                activateNextEnemy();
                            } else {
                                activateNextPlayerUnit();
                            }
                            fromEnemyTurn = false;
                        } else {
                            showVictoryScreen();
                        }
                    }
                    return;
                }
                stateTimer++;
                return;
            // States 21 and 23 let a player unit act on its own with the enemies as targets, using
            // the same result codes as state 9.
            case 21:
                switch (evaluateMoves(activeUnit, battlefield.enemyUnits)) {
                    case -1:
                        state = 26;
                        iconTimer = 0;
                        break;
                    case 1:
                        victim = enemyTarget;
                        attackVictim();
                        break;
                    case 2:
                    case 3:
                        activeUnit.setAlerted(false);
                        activeUnit.followPath(movePath);
                        state = 23;
                        break;
                    default:
                        break;
                }
                return;
            // Same as state 12 for a player unit, without the trap check.
            case 23:
                if (!activeUnit.moving && attackAfterMove) {
                    victim = enemyTarget;
                    attackVictim();
                    return;
                }
                if (!activeUnit.moving) {
                    activateNextPlayerUnit();
                    return;
                }
                break;
            case 25:
                // A confused enemy plans against its own side, so its attack lands on a fellow
                // enemy.
                switch (evaluateMoves(enemyUnit, battlefield.enemyUnits)) {
                    case -1:
                    // Unlike state 9, a result of 3 here does not move the unit; it just shows the
                    // icon and clears confused.
                    case 3:
                        state = 13;
                        iconTimer = 0;
                        enemyUnit.confused = false;
                        break;
                    case 1:
                        faceAndAttack(enemyUnit, enemyTarget);
                        break;
                    case 2:
                        enemyUnit.setAlerted(false);
                        enemyUnit.followPath(movePath);
                        state = 12;
                        break;
                    default:
                        break;
                }
                return;
            // State 26 is the 15-frame sleep icon over a player unit.
            case 26:
                {
                    int x = activeUnit.pixelX + battlefield.offsetX;
                    int y = activeUnit.pixelY + battlefield.offsetY;
                    sleepIcons.drawCell(graphics, x - 5, y - 40, 1, 1);
                    iconTimer++;
                    if (iconTimer >= 15) {
                        activateNextPlayerUnit();
                        return;
                    }
                    break;
                }
            // State 27 shows the victory conditions panel; FIRE or back in handleBattleKey starts
            // the player banner.
            case 27:
                {
                    drawBlackBars(graphics, 40, true);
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
        // On the 176x208 screen, y = (208 - 30) / 7 * 3 = 75, and both images are centred in a
        // 30-pixel band there.
        int y = (screenHeight - 30) / 7 * 3;
        graphics.drawImage(bannerState == 17 ? playerBannerTop : enemyBannerTop,
                x + (width - playerBannerTop.getWidth()) / 2, y + (30 - playerBannerTop.getHeight()) / 2 - bannerOffset, 0);
        graphics.drawImage(bannerState == 17 ? playerBannerBottom : enemyBannerBottom,
                x + (width - playerBannerBottom.getWidth()) / 2, y + (30 - playerBannerBottom.getHeight()) / 2 + bannerOffset, 0);
        // bannerOffset steps 20, 11, 2 and -7 (the -7 frame overshoots), then holds at 0 while
        // bannerTimer counts to 10. The call that returns true is the fourteenth since startPhase.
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

    /**
     * Draws the showMessage popup near the top. The frame grows over four frames, with offsets 10,
     * 6, 2 and -2 giving heights 10, 18, 26 and 34, before the text appears at 30. It is drawn
     * nine times and hides after the frame in which messageTimer is 8.
     */
    private void drawMessage(Graphics graphics) {
        if (messageVisible) {
            drawFrameAt(graphics, 0, 2 + messageOffset, screenWidth - 40, 30 - messageOffset * 2);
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

    // Fades the area in or out by stepping the alpha of the fill colour; returns true once the fade has finished.
    private static boolean flashFillRect(Graphics g, int x, int y, int width, int height) {
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }

        // While fadeActive is clear nothing is drawn and false comes back, so callers that wait on the
        // fade keep waiting.
        if (fadeActive) {
            if (fadingIn) {
                // Fading in, the alpha runs 0x00, 0x22 and so on up to 0xCC over seven translucent
                // frames. At 0xEE (-301989888 is 0xEE000000) the area is filled solid black, and
                // every later call returns true; callers draw their content after this call, so it
                // shows over the black.
                if ((fadeColor & ~0xffffff) == -301989888) {
                    g.setColor(0);
                    g.fillRect(x, y, width, height);
                    fadeDone = true;
                    return true;
                }
                // fadeColor is the ARGB fill colour, so the step below changes only its
                // alpha.
                directGraphics.fillPolygon(new int[]{x, x + width, x + width, x}, 0, new int[]{y, y, y + height, y + height}, 0, 4, fadeColor);
                fadeColor += 570425344;
            } else {
                // Fading out, the alpha falls from 0xEE to 0x44 over six frames. At 0x22
                // (570425344 is 0x22000000) the fade reports done without drawing, which leaves
                // the area uncovered.
                if ((fadeColor & ~0xffffff) == 570425344) {
                    fadeDone = true;
                    return true;
                }
                directGraphics.fillPolygon(new int[]{x, x + width, x + width, x}, 0, new int[]{y, y, y + height, y + height}, 0, 4, fadeColor);
                fadeColor -= 570425344;
            }
        }

        return false;
    }

    /**
     * Runs one frame of the current action step after drawing the bars. Most steps poll a unit or
     * battlefield flag and call processCommands once it clears. stateTimer is bumped at the end of
     * every frame, except when case 14 returns early.
     */
    private void runActionState(Graphics g) throws Exception {
        // The 15-pixel bars frame the cut scene. They are drawn with reset, so they are full at
        // once.
        drawBlackBars(g, 15, true);
        switch (this.actionState) {
            // -110 waits for the view to settle and for the active unit's casting to end.
            case -110:
                if (!battlefield.scrolling && !this.activeUnit.casting) {
                    this.processCommands();
                }
                break;
            // -109 (facings and focus) waits for the scroll that processCommands started.
            case -109:
                this.focusUnit = null;
                if (!battlefield.scrolling) {
                    this.processCommands();
                }
                break;
            // -107 waits until activeUnit, the unit named after the walkers, has arrived.
            case -107:
                if (!this.activeUnit.moving) {
                    this.processCommands();
                }
                break;
            // -106 waits for a key; handleBattleKey ends it on FIRE or -7.
            case -106:
                this.drawBottomBar(g, messageText2);
                break;
            case -105:
                // The view scrolls by panStepX/panStepY per frame until the positions equal the pan's
                // end exactly. The distance must be a multiple of the step with the matching
                // sign, or this step never ends.
                if (panX != panEndX) {
                    battlefield.offsetX += panStepX;
                    panX -= panStepX;
                }
                if (panY != panEndY) {
                    battlefield.offsetY += panStepY;
                    panY -= panStepY;
                }

                if (panX == panEndX && panY == panEndY) {
                    this.processCommands();
                }
                break;
            // -104 waits actionTimer frames. A script value of 20 gives 21 frames, because the
            // counter is tested before it is decremented.
            case -104:
                if (this.actionTimer-- <= 0) {
                    this.processCommands();
                }
                break;
            // -103 ends on the first frame in which activeUnit is marked as moving.
            case -103:
                if (this.activeUnit.moving) {
                    this.processCommands();
                }
                break;
            // -102 and -101 wait 21 frames, then set bowState 1 or 0 on unit -9.
            case -102:
                if (this.bannerTimer++ >= 20) {
                    battlefield.unitById(-9).bowState = 1;
                    this.bannerTimer = 0;
                    this.processCommands();
                }
                break;
            case -101:
                if (bannerTimer++ >= 20) {
                    battlefield.unitById(-9).bowState = 0;
                    bannerTimer = 0;

                    this.processCommands();
                }
                break;
            // -100 and -99 take a single frame.
            case -100:
            case -99:
                this.processCommands();
                break;
            // With actionTimer 5, the marks appear on the sixth frame and the step ends in the
            // same frame.
            case -98:
                if (this.actionTimer-- <= 0) {
                    for (int index = 0; index < this.markIds.length; index++) {
                        battlefield.unitById(this.markIds[index]).setAlerted(true);
                    }
                }
                if (this.actionTimer < 0) {
                    this.processCommands();
                }
                break;
            // The marks that processCommands showed are removed after 21 frames (timer 20), and
            // the script moves on.
            case -97:
                if (this.actionTimer-- <= 0) {
                    for (int index = 0; index < this.markIds.length; index++) {
                        battlefield.unitById(this.markIds[index]).alerted = false;
                    }

                    this.processCommands();
                }
                break;
            // -2, 6 and 7 show the marks and the cursor with a hint in the bottom bar.
            case -2:
                this.showMarksAndCursor();
                this.cursorMode = 1;
                this.drawBottomBar(g, "在在移动范围里选择目标,放置陷阱.");
                break;
            // Step 2 waits for activeUnit; processCommands points it at the walker with the
            // longest path.
            case 2:
                this.focusUnit = null;
                if (!this.activeUnit.moving) {
                    this.processCommands();
                }
                break;
            case 6:
                this.showMarksAndCursor();
                this.cursorMode = 0;
                this.drawBottomBar(g, "在在移动范围里选择移动的目标.");
                break;
            case 7:
                this.showMarksAndCursor();
                this.cursorMode = 0;
                this.drawBottomBar(g, "在攻击范围里选择攻击目标.");
                break;
            case 8:
                // With an enemyTarget, both the attacker's hit and that unit's reaction must
                // end before the action finishes.
                if (enemyTarget != null) {
                    if (this.activeUnit.acting || enemyTarget.hurt) {
                        break;
                    }

                    this.processCommands();
                    break;
                }

                if (!this.activeUnit.acting) {
                    this.processCommands();
                }
                break;
            case 14:
                // Returning here skips the stateTimer increment until the battlefield stops
                // animating.
                if (battlefield.scrolling) {
                    return;
                }
                battlefield.fightMode = true;
                // inFight stops drawScreen from painting the battlefield before this step, so this
                // step alone decides when it is painted relative to the fade.
                inFight = true;

                if (flashFillRect(g, 0, 40, screenWidth, screenHeight - 80)) {
                    inFight = true;
                    battlefield.paint(g, directGraphics);
                    if (this.animatePetAttack(g, enemyTarget)) {
                        battlefield.fightMode = false;
                        inFight = false;
                        // The effect is applied only after animatePetAttack reports the target
                        // effect done.
                        this.activeUnit.finishAttack();
                        this.processCommands();
                    }
                } else {
                    battlefield.paint(g, directGraphics);
                    battlefield.fightMode = false;
                }
                break;
            case 15:
                battlefield.fightMode = true;
                inFight = true;

                if (flashFillRect(g, 0, 40, screenWidth, screenHeight - 80)) {
                    // attackPending is a one-shot flag, so animation -50 is set once per fade rather
                    // than every frame.
                    if (this.attackPending) {
                        this.activeUnit.playTrapReaction((byte) -50);
                        this.attackPending = false;
                    }

                    inFight = true;
                    battlefield.paint(g, directGraphics);
                    if (this.trapReactionDone(this.activeUnit)) {
                        this.processCommands();
                        battlefield.fightMode = false;
                        inFight = false;
                    }
                } else {
                    battlefield.paint(g, directGraphics);
                    battlefield.fightMode = false;
                }
                break;
            // Step 16 waits 15 frames, then for the death animation, and then removes the unit
            // with setDead.
            case 16:
                if (this.stateTimer >= 15) {
                    if (this.activeUnit.deathDone) {
                        this.activeUnit.setDead(true);
                        this.processCommands();
                    }
                } else {
                    this.stateTimer++;
                }
                break;
            default:
                break;
        }

        // Steps 14 and 16 depend on this frame counter; processCommands resets it when a 16
        // starts.
        ++this.stateTimer;
    }

    /**
     * The cut-scene interpreter. Takes the next token off commandQueue, reads its operands and
     * starts the step; runActionState polls the step each frame and calls back here once it is
     * done, and the last line of a dialogue does the same. Each token is followed directly by its
     * operands, so every case must read exactly as many as the scripts give it.
     */
    private void processCommands() throws Exception {
        // Tokens are stored as strings, so each is parsed back to a byte. Reading past the end of
        // the queue throws from nextOperand.
        actionState = Byte.parseByte((String) nextOperand());
        // Dialogue leaves phase 3 behind, and runActionState runs only in phase 4.
        phase = 4;
        switch (actionState) {
            // -111, which prepareMessages appends after every script, ends the script.
            case -111 -> finishScript();
            case -108 -> startDialogue((String[]) nextOperand());
            case -109 -> {
                // ids, facings, then the unit the view goes to: null, or the text "null" in
                // script 0, which no unit is keyed by.
                byte[] ids = (byte[]) nextOperand();
                byte[] facings = (byte[]) nextOperand();
                for (int i = 0; i < ids.length; i++) {
                    battlefield.unitById(ids[i]).facing = facings[i];
                }
                Object focus = nextOperand();
                Unit unit = focus == null ? null : (Unit) Battlefield.units.get(focus);
                if (unit != null) {
                    battlefield.scrollTo(unit.tileX, unit.tileY, false);
                }
            }
            case -105 -> {
                // The view starts on the first cell and scrolls until the second sits where the
                // first was. Both rows of a pan have the same parity, so the half-tile shift of
                // odd rows cancels, and a quarter of the 24x16 tile divides every distance.
                byte[] cells = (byte[]) nextOperand();
                battlefield.scrollTo(cells[0], cells[1], true);
                panX = cells[0] * battlefield.tileWidth;
                panY = cells[1] * battlefield.tileHeight / 2;
                panEndX = cells[2] * battlefield.tileWidth;
                panEndY = cells[3] * battlefield.tileHeight / 2;
                panStepX = (byte) (Integer.signum(panX - panEndX) * battlefield.tileWidth / 4);
                panStepY = (byte) (Integer.signum(panY - panEndY) * battlefield.tileHeight / 4);
            }
            // -104 reads a frame count written as a string, such as "20".
            case -104 -> actionTimer = Byte.parseByte((String) nextOperand());
            // -102 and -101 take no operand; they only restart the 20-frame count.
            case -102, -101 -> bannerTimer = 0;
            case -98 -> {
                // The units get their "!" mark when the time has run, and the step ends with it.
                markIds = (byte[]) nextOperand();
                actionTimer = 5;
            }
            case -97 -> {
                // The "!" mark shows now and goes when the time has run.
                markIds = (byte[]) nextOperand();
                for (int i = 0; i < markIds.length; i++) {
                    battlefield.unitById(markIds[i]).setAlerted(true);
                }
                actionTimer = 20;
            }
            case -103 -> {
                // The units set off; the -107 that follows gives them their cells, and its walk
                // clears the flag on arrival.
                byte[] ids = (byte[]) nextOperand();
                for (int i = 0; i < ids.length; i++) {
                    battlefield.unitById(ids[i]).moving = true;
                }
                // The unit named after the ids is the one the -103 poll watches.
                activeUnit = (Unit) Battlefield.units.get(nextOperand());
            }
            case -107 -> {
                // Each unit is brought in to its cell, which followPath takes as a waypoint.
                byte[] ids = (byte[]) nextOperand();
                byte[][] cells = (byte[][]) nextOperand();
                for (int i = 0; i < ids.length; i++) {
                    Vector path = new Vector();
                    path.addElement(cells[i]);
                    battlefield.unitById(ids[i]).followPath(path);
                }
                // The unit named after the cells is the one -107 waits for.
                activeUnit = (Unit) Battlefield.units.get(nextOperand());
            }
            case 2 -> {
                // A count, then a unit and its {x, y, flag} per walker; followPath takes the cell
                // as a waypoint, one neighbour a step. The step waits for the longest walk, so
                // none is cut short by the next command. The view goes where the unit flagged 1
                // is going.
                int count = Integer.parseInt((String) nextOperand());
                // Example from script 0: "2", "1", "-17", {10, 31, 1} walks unit -17 to cell (10,
                // 31), and because the flag is 1 the view scrolls there.
                int longest = -1;
                for (int i = 0; i < count; i++) {
                    Unit unit = (Unit) Battlefield.units.get(nextOperand());
                    byte[] cell = (byte[]) nextOperand();
                    Vector path = new Vector();
                    path.addElement(cell);
                    // Steps along the two diagonals, as Battlefield.direction counts them.
                    int steps = Math.abs(cell[0] + (cell[1] + 1) / 2 - unit.tileX - (unit.tileY + 1) / 2)
                            + Math.abs(cell[0] - cell[1] / 2 - unit.tileX + unit.tileY / 2);
                    unit.followPath(path);
                    if (steps > longest) {
                        longest = steps;
                        activeUnit = unit;
                    }
                    if (cell[2] == 1) {
                        battlefield.scrollTo(cell[0], cell[1], false);
                    }
                }
            }
            case 8 -> {
                // Attackers and their targets, pair by pair; without targets (scripts 6 and 7)
                // they strike where they face. Scripted blows do no damage: deaths come with 16.
                byte[] attackers = (byte[]) nextOperand();
                byte[] targets = (byte[]) nextOperand();
                for (int i = 0; i < attackers.length; i++) {
                    activeUnit = battlefield.unitById(attackers[i]);
                    enemyTarget = targets == null ? null : battlefield.unitById(targets[i]);
                    if (enemyTarget != null) {
                        activeUnit.facing = Battlefield.direction(activeUnit.tileX, activeUnit.tileY, enemyTarget.tileX,
                                enemyTarget.tileY);
                    }
                    activeUnit.startAttack(false, enemyTarget, (byte) 0);
                }
            }
            case 16 -> {
                // Started as the battle starts a death (startDeath(Unit)); the step removes the
                // unit once its death has played.
                activeUnit = (Unit) Battlefield.units.get(nextOperand());
                activeUnit.setAlerted(false);
                activeUnit.startDying();
                stateTimer = 0;
            }
            default -> {
                // -100 and -99 only take a frame.
            }
        }
    }

    // Takes the head of the command queue: a token or one of its operands.
    private Object nextOperand() {
        Object operand = commandQueue.elementAt(0);
        commandQueue.removeElementAt(0);
        return operand;
    }

    /**
     * Draws the text eight times in color2, offset by one pixel in each direction, then once in
     * color1 on top, which gives a one-pixel outline. Colours are 0xRRGGBB ints, such as 16777215
     * for 0xFFFFFF.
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

    private void showMarksAndCursor() {
        battlefield.showMarks = true;
        battlefield.showCursor = true;
    }

    /**
     * Places the cursor at the cell's screen position: column * tileWidth plus the view offset
     * across, row * tileHeight / 2 down because rows interleave, with odd rows shifted right by
     * half a tile. The tile's height level lifts both the cursor and the bobbing pointer above it.
     */
    public final void drawCursor(Graphics g) {
        int x = cursorX * battlefield.tileWidth + battlefield.offsetX;
        int y = cursorY * battlefield.tileHeight / 2 + battlefield.offsetY;

        if (cursorY % 2 != 0) {
            x += battlefield.tileWidth / 2;
        }

        y -= 3;

        byte lift = 0;
        switch (this.cursorMode) {
            case 1 -> {
                x += 5;
                y += 2;
                // heightMap is stored row by row, so its index is row * columns + column. A
                // negative level means no lift.
                byte level = this.battlefield.heightMap[this.cursorY * this.battlefield.columns + this.cursorX];

                if (!battlefield.isBlocked(cursorX, cursorY, false, false)) {
                    // The trap icon previews the trap to be placed; it is lifted by the tile
                    // height only on a free cell.
                    this.trapIcons.drawCell(g, x, level >= 0 ? y - this.battlefield.heightLevels[level] : y, 1, this.activeUnit.trapId);
                } else {
                    this.trapIcons.drawCell(g, x, y, 1, this.activeUnit.trapId);
                }

                lift = level >= 0 ? this.battlefield.heightLevels[level] : 0;
                x -= 5;
            }

            case 0, 3 -> {
                byte level;
                if ((level = this.battlefield.heightMap[this.cursorY * this.battlefield.columns + this.cursorX]) >= 0) {
                    g.drawImage(this.cursorImage, x, level >= 0 ? y - this.battlefield.heightLevels[level] : y, 0);
                } else {
                    g.drawImage(this.cursorImage, x, y, 0);
                }

                lift = level >= 0 ? this.battlefield.heightLevels[level] : 0;
            }

            default -> {
            }
        }

        y -= 2;

        this.markerX = x + 12;
        // markerBob cycles 0..4, so the marker bobs five pixels while being lifted with the tile
        // height.
        this.markerY = y - 25 - lift + this.markerBob;

        g.drawImage(this.pointerImage, markerX, markerY, 0);

        this.markerBob++;
        if (this.markerBob >= 5) {
            this.markerBob = 0;
        }
    }

    /**
     * Draws the screen 8 panel over black inside a frame that has only its corners.
     */
    private void drawPanelScreen(Graphics g) throws Exception {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(g, directGraphics, 5, 5, screenWidth - 10, screenHeight - 10, true, new boolean[]{true, true, true, true});

        // panelPage 0 shows a roster member, 1 and 3 a scrolling text page, and 2 the settings
        // rows.
        switch (this.panelPage) {
            case 0: {
                // selectedIndex picks the roster member; its stats are read from the unit looked
                // up by that member's id.
                Unit shown = (Unit) battlefield.playerUnits.elementAt(this.selectedIndex);
                Unit member = battlefield.unitById(shown.id);
                drawPortrait(g, 60, 5, shown.id);

                if (battlefield.playerUnits.size() > 1) {
                    this.arrowSprite.drawCell(g, 40 - this.rosterArrowOffset, 30, 1, 1);
                    this.arrowSprite.drawCell(g, 115 + this.rosterArrowOffset, 30, 1, 4);
                }

                // rosterArrowOffset runs 0..5 and makes the two roster arrows move in and out.
                if (this.rosterArrowOffset >= 5) {
                    this.rosterArrowOffset = 0;
                } else {
                    ++this.rosterArrowOffset;
                }

                // left = (176 - 160) / 2 = 8 on the default screen. Three 43-pixel boxes at y 65,
                // 108 and 151 hold the stats, the pet and the trap.
                int left = (screenWidth - 160) / 2;
                drawFrameAt(g, left, 65, 160, 43);
                member.draw(g, left + 15, 100, (byte) 2, true);
                drawText(g, "体力:" + member.hp + " 法力:" + member.energy + " 攻击:" + member.attack, left + 30, 75, 16777215, true);
                drawText(g, "经验:" + member.exp + " 等级:" + member.level, left + 30, 90, 16777215, true);
                drawFrameAt(g, left, 108, 160, 43);

                if (member.petId >= 0) {
                    drawPet(g, left + 25, 128, member);
                    drawText(g, "攻击力:10", left + 60, 116, 16777215, true);
                    drawText(g, "法力消耗:10", left + 60, 130, 16777215, true);
                }

                drawFrameAt(g, left, 151, 160, 43);
                if (member.trapId >= 0) {
                    member.drawTrapIcon(g, left + 30, 181, member.trapId);
                    String effect = "";
                    switch (member.trapId) {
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
                // textLines is built once per visit and cleared by handlePanelKey on leaving, so
                // pages 1 and 3 each get their own text.
                if (this.textLines == null) {
                    if (this.panelPage == 1) {
                        this.textLines = new String[]{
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
                        this.textLines = new String[]{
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

                this.textLineCount = (byte) this.textLines.length;

                // The up arrow shows while lines are hidden above, and the down arrow while
                // textScroll + 9 is still short of the line count.
                if (this.textScroll > 0) {
                    this.arrowSprite.drawCell(g, left + 75 - 8, top + 170 - 10 - 2, 1, 3);
                }

                if (this.textScroll + 9 < this.textLineCount) {
                    this.arrowSprite.drawCell(g, left + 75 - 8, top + 170 - 2 - 2, 1, 2);
                }

                top += 7;

                // Nine lines are drawn 16 pixels apart from top + 7, so the text must hold at
                // least nine lines.
                for (int line = 0; line < 9; ++line) {
                    drawOutlinedText(g, this.textLines[line + this.textScroll], left + 9, top, 16777215, 6710886);
                    top += 16;
                }

                this.drawSideLabels(g, null, "");
                return;
            }

            case 2: {
                int top = 50;
                int left = (screenWidth - 110) / 2;

                // Row 0 is the sound switch and row 1 the control scheme. The selected row is
                // drawn in red (16711680 is 0xFF0000).
                for (int row = 0; row < 2; ++row) {
                    switch (row) {
                        case 0 -> {
                            drawOutlinedText(g, "音      效 | " + (MidiPlayer.muted ? "关" : "开"), left + 10, top + 5, row == this.selectedIndex ? 16711680 : 16777215, 6710886);
                        }
                        case 1 -> {
                            drawOutlinedText(g, "方向控制 | " + (controlSchemeOne ? "方案1" : "方案2"), left + 10, top + 5, row == this.selectedIndex ? 16711680 : 16777215, 6710886);
                        }
                        default -> {
                        }
                    }

                    top += 25;
                }

                // The key layout for the four diagonals is shown only while the control row is
                // selected, and follows controlSchemeOne.
                if (this.selectedIndex == 1) {
                    top += 10;
                    drawOutlinedText(g, "左上:" + (controlSchemeOne ? "2" : "4"), left + 10, top + 4, 16777215, 6710886);
                    drawOutlinedText(g, "右上:" + (controlSchemeOne ? "6" : "2"), left + 70, top + 4, 16777215, 6710886);
                    drawOutlinedText(g, "左下:" + (controlSchemeOne ? "4" : "8"), left + 10, top + 17, 16777215, 6710886);
                    drawOutlinedText(g, "右下:" + (controlSchemeOne ? "8" : "6"), left + 70, top + 17, 16777215, 6710886);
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
     * Draws arrows in the lower corners. A non-empty left label gives a bobbing arrow on the left,
     * "skip" gives a bobbing arrow on the right, and any other non-empty right label gives a still
     * arrow there. arrowFrame makes the bob run from 0 to 4 pixels.
     */
    private void drawContinueArrows(Graphics g, String left, String right) {
        int top = screenHeight - 12 - 5;

        if (left != null) {
            if (!left.equals("")) {
                this.arrowSprite.drawCell(g, 5, top + this.arrowFrame, 1, 2);
            }
        }

        if (right != null && right.equals("skip")) {
            this.arrowSprite.drawCell(g, screenWidth - 12 - 5, top + this.arrowFrame, 1, 2);
        } else if (right != null && !right.equals("")) {
            this.arrowSprite.drawCell(g, screenWidth - 12 - 5, top, 1, 1);
        }

        ++this.arrowFrame;
        if (this.arrowFrame >= 5) {
            this.arrowFrame = 0;
        }
    }

    /**
     * Positions are relative to the unit's screen point, 20 pixels left and 30 plus its elevation
     * up. bubbleOffset starts each label 24 pixels nearer the centre and spreads them out over the
     * frames as 24, 14, 4, then 0 from the fourth frame on.
     */
    private void drawCommandBubble(Graphics g, Unit unit, String[] labels) {
        int x = unit.pixelX + battlefield.offsetX;
        int y = unit.pixelY + battlefield.offsetY;
        x -= 20;
        y -= 30 + unit.elevation;
        if (labels[0] != null) {
            drawLabel(g, x + 10, y - 15 + bubbleOffset, labels[0]);
        }

        if (labels[1] != null) {
            drawLabel(g, x + -17 + bubbleOffset, y + 10, labels[1]);
        }

        if (labels[2] != null) {
            drawLabel(g, x + 36 - bubbleOffset, y + 10, labels[2]);
        }

        if (labels[3] != null) {
            drawLabel(g, x + 10, y + 35 - bubbleOffset, labels[3]);
        }

        if (bubbleOffset > 4) {
            bubbleOffset -= 10;
        } else {
            bubbleOffset = 0;
        }
    }

    /**
     * Dialogue box of phase 3: the portrait of speakerId at the left, the name at x 68, and
     * currentLine in rows of lineLength / 2 characters. Nothing is drawn while the view scrolls.
     */
    private void drawTextBox(Graphics g) {
        if (battlefield.scrolling) {
            return;
        }

        int top = screenHeight - 75;
        drawPortrait(g, 5, screenHeight - 75 - 30, this.speakerId);
        drawOutlinedText(g, Battlefield.getName(this.speakerId) + ":", 68, top + 15, 16763904, 6710886);
        top += 30;
        drawWrappedText(g, this.currentLine, 5, top, (byte) (this.lineLength / 2), 16777215);
        drawContinueArrows(g, null, "skip");
    }

    /**
     * Draws one step of the wipe per frame. wipeRunning is cleared first and only set again after a
     * step succeeds, so a thrown exception ends the wipe.
     */
    private void drawWipe(Graphics g) {
        if (!this.wipeRunning) {
            return;
        }

        if (this.wipeRunning) {
            this.wipeRunning = false;
        }

        g.drawImage(this.coverImage, 0, 0, 0);

        try {
            // Reads the row at y = wipeY as 4444 pixels. rowPixels holds 176 shorts, so
            // screenWidth must not exceed 176.
            directGraphics.getPixels(this.rowPixels, 0, screenWidth, 0, this.wipeY, screenWidth, 1, 4444);

            int lineX = 0;

            // Each 4444 pixel of the row is widened to 8 bits per channel and stretched down as a vertical line.
            for (int column = 0; column++ < screenWidth - 1; ++lineX) {
                short pixel = this.rowPixels[column];
                // Each 4-bit channel is widened by repeating it, so 0xF becomes 0xFF and 0x8
                // becomes 0x88.
                int red = (pixel >> 8 & 15) << 4;
                int green = (pixel >> 4 & 15) << 4;
                int blue = (pixel & 15) << 4;
                g.setColor(red | red >> 4, green | green >> 4, blue | blue >> 4);
                g.drawLine(lineX, this.wipeY, lineX, this.wipeY + this.wipeLength);
            }

            // Starting from 208, the length reaches 58 after 30 steps, which switches to the title
            // prompt (screen 13).
            this.wipeY += 5;
            this.wipeLength -= 5;
            this.wipeRunning = true;
            if (this.wipeLength <= 60) {
                screen = 13;
                this.promptHidden = false;
                this.rowPixels = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws screen 2 by phase, then the showMessage popup on top.
     */
    private void drawScreen(Graphics g) throws Exception {
        // The pause menu replaces the whole frame, including the message drawn at the end.
        if (pauseMenuOpen) {
            this.drawPauseMenu(g);
            return;
        }

        switch (phase) {
            // Phase 13 fades to black and then advances the chapter; the black bars stay on only
            // after a script.
            case 13 -> {
                if (afterScript) {
                    drawBlackBars(g, 15, true);
                }
                // advanceChapter runs only once the fade reports it is done.
                if (flashFillRect(g, 0, 15, screenWidth, screenHeight - 30)) {
                    advanceChapter();
                }
            }
            // Phase 0 paints the map under a fade.
            case 0 -> {
                battlefield.paint(g, directGraphics);
                if (flashFillRect(g, 0, 0, screenWidth, screenHeight)) {
                }
            }
            // Phase 1 paints and ticks the map with the focused unit's info; keyPressed hands its
            // keys to activeUnit.handleKey, and FIRE passes the turn on.
            case 1 -> {
                battlefield.paint(g, directGraphics);
                battlefield.tick();
                this.drawUnitInfo(g, directGraphics);
            }
            // Phase 3 is dialogue over the map between 15-pixel bars.
            case 3 -> {
                battlefield.paint(g, directGraphics);
                drawBlackBars(g, 15, true);
                this.drawTextBox(g);
                battlefield.tick();
            }
            // Phase 6 shows the level-up box between 40-pixel bars over the map.
            case 6 -> {
                battlefield.paint(g, directGraphics);
                int levelX = (screenWidth - 140) / 2;
                int levelY = (screenHeight - 30) / 2;
                drawFrameAt(g, levelX, levelY, 140, 30);
                drawText(g, "等级上升!", levelX + 10, levelY + 10, 16777215, true);
                drawBlackBars(g, 40, true);
                // focusUnit is pointed at the levelling unit before drawUnitInfo runs.
                this.focusUnit = this.activeUnit;
                this.drawUnitInfo(g, directGraphics);

                // Stats grow by one point per frame until both reach the level's maximum.
                boolean hpDone = false;
                boolean attackDone = false;

                if (activeUnit.hp < Unit.maxHp[activeUnit.level]) {
                    activeUnit.hp++;
                } else {
                    hpDone = true;
                }

                if (activeUnit.attack < Unit.maxAttack[activeUnit.level]) {
                    activeUnit.attack++;
                } else {
                    attackDone = true;
                }

                if (hpDone && attackDone) {
                    phase = 4;
                    if (battlefield.enemyUnits.size() > 0) {
                        this.activateNextPlayerUnit();
                    } else {
                        this.showVictoryScreen();
                    }
                }
            }
            // Phase 4 runs the script step while a script plays, and otherwise the battle step,
            // the focused unit's info and the soft key icon of the selection states.
            case 4 -> {
                if (!inFight) {
                    battlefield.paint(g, directGraphics);
                }
                if (scriptRunning) {
                    this.runActionState(g);
                } else {
                    this.drawBattleState(g, activeUnit);
                    drawUnitInfo(g, directGraphics);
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
                    // startChapterScript runs only once the fade reports it is done.
                    this.startChapterScript();
                }
            }
            default -> {
            }
        }

        this.drawMessage(g);
    }

    /**
     * Only the null checks matter. A non-null left draws button cell 1 at the lower left and a
     * non-null right draws cell 2 at the lower right; the strings themselves are never drawn.
     */
    private void drawSideLabels(Graphics g, String left, String right) {
        int y = screenHeight - 20;
        if (left != null) {
            this.buttonSprite.drawCell(g, 7, y, 1, 1);
        }
        if (right != null) {
            this.buttonSprite.drawCell(g, screenWidth - 17 - 7, y, 1, 2);
        }
    }

    // Draws a bordered panel; corners selects which of the four corner images are drawn.
    private static boolean drawFrame(Graphics g, DirectGraphics dg, int x, int y, int w, int h, boolean cornersOnly, boolean[] corners) {
        // The corner image is treated as square, and its width is used as its height too. The
        // flips and the half turn mirror one corner image into all four.
        Image corner = cornersOnly ? cornerImage1 : cornerImage2;
        int width = corner.getWidth();
        if (!cornersOnly) {
            // Four nested outlines one pixel apart, then a translucent black fill with alpha 0x77
            // (1996488704 is 0x77000000) inside them.
            g.setColor(2920705);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            g.setColor(15728485);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
            g.setColor(12244787);
            g.drawRect(x + 3, y + 3, w - 7, h - 7);
            g.drawRect(x + 4, y + 4, w - 9, h - 9);
            dg.fillPolygon(new int[]{x + 5, (x + 5) + (w - 11), (x + 5) + (w - 11), x + 5}, 0, new int[]{y + 5, y + 5, (y + 5) + (h - 11), (y + 5) + (h - 11)}, 0, 4, 1996488704);
            g.setColor(9873722);
            g.drawRect(x + 5, y + 5, w - 11, h - 11);
        }
        // corners[0] to corners[3] are top-left, top-right, bottom-left and bottom-right. Only the
        // bottom-left corner is drawn without a transform.
        if (corners[0]) {
            dg.drawImage(corner, x, y, 0, DirectGraphics.FLIP_VERTICAL);
        }
        if (corners[1]) {
            dg.drawImage(corner, (x + w) - width, y, 0, DirectGraphics.ROTATE_180);
        }
        if (corners[2]) {
            g.drawImage(corner, x, (y + h) - width, 0);
        }
        if (corners[3]) {
            dg.drawImage(corner, (x + w) - width, (y + h) - width, 0, DirectGraphics.FLIP_HORIZONTAL);
        }
        return true;
    }

    /**
     * Loading screen: clears any translation and clip, then draws the text and the unit animation,
     * which advances one frame per paint.
     */
    private void drawLoading(Graphics g) {
        g.translate(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x = (screenWidth / 2) - 5;
        int y = (screenHeight / 2) + 5;
        drawOutlinedText(g, "\u8bfb\u53d6\u4e2d . . . . . .", x - 5, y - 15, 16764006, 6710886);
        this.unitSprite.drawAndAdvance(g, x - 30, y);
    }

    /**
     * Main menu over the cover: a 100x110 frame centred 20 pixels low, entries 15 pixels apart
     * starting 10 pixels inside, and the cursor entry drawn in 0xFFCC00 (16763904).
     */
    private void drawMainMenu(Graphics g) {
        g.drawImage(this.coverImage, 0, 0, 0);
        int frameX = (screenWidth - 100) / 2;
        int frameY = ((screenHeight - 110) / 2) + 20;
        drawFrame(g, directGraphics, frameX, frameY, 100, 110, false, new boolean[]{true, true, true, true});
        int textX = frameX + 25;
        int y = frameY + 3 + 7;
        for (int n = 0; n < mainMenuLabels.length; n++) {
            if (n == this.menuCursor) {
                drawOutlinedText(g, mainMenuLabels[n], textX, y, 16763904, 0);
            } else {
                // Entry 1 is greyed out while saveExists is false, and the entries are 15 pixels
                // apart.
                drawOutlinedText(g, mainMenuLabels[n], textX, y, n == 1 && !this.saveExists ? 13421772 : 16777215, 0);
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
        int curX = x;
        int charIdx = 1;
        int len = text.length();
        if (!text.equals("0")) {
            for (int n = 0; n < len; n++) {
                int digit = Integer.parseInt(text.substring(n, charIdx));
                // digitX shifts the strip left by 7 pixels per digit value, and the clip at curX
                // shows only that digit's 7x10 slice. Example: "205" draws slice 2 at x, slice 0
                // at x + 6 + spacing, and slice 5 at x + 12 + 2 * spacing.
                int digitX = curX - (7 * digit);
                g.setClip(digitX + (7 * digit), y, 7, 10);
                g.drawImage(digitImage, digitX, y, 0);
                charIdx++;
                curX += 7 + spacing - 1;
            }
        } else {
            g.setClip(x, y, 7, 10);
            g.drawImage(digitImage, x, y, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Bubble label: yellow (0xFFFF00) text with a black outline, moved 2 pixels in.
     */
    private void drawLabel(Graphics g, int x, int y, String text) {
        drawOutlinedText(g, text, x + 2, y + 2, 16776960, 0);
    }

    /**
     * Pause menu over black, entries 17 pixels apart, centred as a block and moved 15 pixels down.
     * With four entries on the 208-pixel screen the first starts at y 85. The selected entry is
     * red.
     */
    private void drawPauseMenu(Graphics g) throws Exception {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(g, directGraphics, 5, 5, screenWidth - 10, screenHeight - 10, true, new boolean[]{true, true, true, true});
        int x = (screenWidth - 100) / 2;
        int y = ((screenHeight - (17 * pauseMenuLabels.length)) / 2) + 15;

        for (int i = 0; i < pauseMenuLabels.length; i++) {
            if (i == this.menuCursor) {
                drawOutlinedText(g, pauseMenuLabels[i], x + 25, y + 3, 16711680, 6710886);
            } else {
                drawOutlinedText(g, pauseMenuLabels[i], x + 25, y + 3, 16777215, 6710886);
            }
            y += 17;
        }
        drawSideLabels(g, "", null);
        drawSideLabels(g, "", "");
    }

    private void drawPet(Graphics g, int x, int y, Unit u) {
        if (u.petId >= 0) {
            // Kind 0 draws diaoSprite at (x, y), kind 1 draws pandaSprite sequence 1 shifted by (-5,
            // +20), and every other kind draws nothing.
            switch (u.petId) {
                case 0:
                    this.diaoSprite.drawAndAdvance(g, x, y);
                    return;
                case 1:
                    this.pandaSprite.setSequence(1);
                    this.pandaSprite.drawAndAdvance(g, x - 5, y + 20);
                    break;
                case 2:
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Plays one frame of the pet attack set up by preparePetAttack and returns true when it has
     * ended. The hit and its damage land once, on the frame that clears petHitPending.
     */
    private boolean animatePetAttack(Graphics g, Unit u) {
        switch (this.petKind) {
            case 0:
                if (this.petHitPending) {
                    // The effect flies 12 pixels left and 6 down per frame until it reaches petX
                    // + 10, then drifts back 4 left and 2 up per frame.
                    if (this.diaoX <= this.petX + 10) {
                        this.diaoSprite.setSequence(1);
                        this.diaoSprite.drawAndAdvance(g, this.diaoX, this.diaoY + 15);
                        // The damage is level*5 cast to byte, so levels above 25 wrap, for example
                        // 26*5 = 130 becomes -126. Clearing petHitPending makes the hit land only
                        // once per flight.
                        u.takeDamage((byte) (this.activeUnit.level * 5));
                        this.petHitPending = false;
                        if (!scriptRunning) {
                            this.soundEffects.play(2, 1);
                        }
                    } else {
                        this.diaoSprite.setSequence(0);
                        this.diaoSprite.drawAndAdvance(g, this.diaoX, this.diaoY + 15);
                        this.diaoX -= 12;
                        this.diaoY += 6;
                    }
                } else {
                    this.diaoSprite.setSequence(2);
                    this.diaoSprite.drawAndAdvance(g, this.diaoX, this.diaoY + 15);
                    this.diaoX -= 4;
                    this.diaoY -= 2;
                }
                // The animation ends only when the effect has left the left edge and the unit is
                // no longer alerted.
                if (this.diaoX <= 0 && !u.alerted) {
                    return true;
                }
                return false;
            case 1:
                if (this.petHitPending) {
                    // The panda animation repeats until drawAndAdvance returns true. Damage is
                    // applied on that frame, after which the sprite slides off to the left.
                    this.petHitPending = !this.pandaSprite.drawAndAdvance(g, this.petX, this.petY);
                    if (!this.petHitPending) {
                        if (!scriptRunning) {
                            this.soundEffects.play(2, 1);
                        }
                        u.takeDamage((byte) (this.activeUnit.level * 5));
                    }
                } else {
                    this.pandaSprite.setSequence(1);
                    this.pandaSprite.drawAndAdvance(g, this.petX, this.petY);
                    if (this.petX <= 0) {
                        return true;
                    }
                    this.petY += 2;
                    this.petX -= 4;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Picks the portrait cell for a unit id. Ids -21 and -20 have none, and any id not listed,
     * including 0 and positive ids, uses the same cell as -9.
     */
    private void drawPortrait(Graphics g, int x, int y, int unitId) {
        switch (unitId) {
            case -23:
                this.portraitPanel.drawCell(g, x, y, 1, 5);
                return;
            case -22:
                this.portraitPanel.drawCell(g, x, y, 1, 2);
                return;
            case -21:
            case -20:
                return;
            case -19:
                this.portraitPanel.drawCell(g, x, y, 2, 1);
                return;
            case -18:
            case -17:
                this.portraitPanel.drawCell(g, x, y, 1, 5);
                return;
            case -16:
            case -15:
                this.portraitPanel.drawCell(g, x, y, 2, 2);
                return;
            case -14:
                this.portraitPanel.drawCell(g, x, y, 2, 5);
                return;
            case -13:
                this.portraitPanel.drawCell(g, x, y, 2, 2);
                return;
            case -12:
                this.portraitPanel.drawCell(g, x, y, 1, 5);
                return;
            case -11:
            case -10:
                this.portraitPanel.drawCell(g, x, y, 2, 2);
                return;
            case -9:
                this.portraitPanel.drawCell(g, x, y, 1, 1);
                return;
            case -8:
                this.portraitPanel.drawCell(g, x, y, 2, 3);
                return;
            case -7:
                this.portraitPanel.drawCell(g, x, y, 2, 4);
                return;
            case -6:
                this.portraitPanel.drawCell(g, x, y, 1, 4);
                return;
            case -5:
                this.portraitPanel.drawCell(g, x, y, 1, 3);
                return;
            default:
                this.portraitPanel.drawCell(g, x, y, 1, 1);
                return;
        }
    }

    /**
     * Info box of focusUnit at the bottom: portrait, the name over the pointer (except during
     * level-up), and hp, energy, attack and level in two rows. Ids -20 and -21 get neither frame
     * nor stats, and their portrait is empty too.
     */
    private void drawUnitInfo(Graphics g, DirectGraphics dg) {
        if (dg == null) {
            dg = DirectUtils.getDirectGraphics(g);
        }
        if (this.focusUnit == null) {
            return;
        }
        int arrowY = screenHeight - 40;
        if (!(this.focusUnit.id == -20 || this.focusUnit.id == -21 || phase == 6)) {
            drawFrame(g, dg, 0, screenHeight - 42, screenWidth, 42, false, new boolean[]{true, true, true, true});
        }
        int statsTop = arrowY + 3;
        drawPortrait(g, 2, screenHeight - 65, this.focusUnit.id);
        if (phase != 6) {
            drawOutlinedText(g, Battlefield.getName(this.focusUnit.id), this.markerX - 9, this.markerY - 15, 16776960, 0);
        }
        if (this.focusUnit.id != -20 && this.focusUnit.id != -21) {
            g.setColor(16777215);
            int firstRowY = statsTop + 4;
            // Negative hp is shown as 0.
            drawOutlinedText(g, "\u4f53\u529b:" + (this.focusUnit.hp < 0 ? 0 : this.focusUnit.hp), 68, firstRowY, 16777215, 0);
            drawOutlinedText(g, "\u6cd5\u529b:" + this.focusUnit.energy, 113, firstRowY, 16777215, 0);
            int secondRowY = firstRowY + 14;
            drawOutlinedText(g, "\u653b\u51fb:" + this.focusUnit.attack, 68, secondRowY, 16777215, 0);
            drawOutlinedText(g, "\u7b49\u7ea7:" + this.focusUnit.level, 113, secondRowY, 16777215, 0);
        }
    }

    // Draws text in lines of at most maxLen characters, 16 pixels apart.
    public static void drawWrappedText(Graphics g, String text, int x, int y, byte maxLen, int color) {
        g.setColor(color);
        // With maxLen 13, a 30-character text is drawn in rows of 13, 13 and 4 characters.
        while (text.length() > maxLen) {
            drawOutlinedText(g, text.substring(0, maxLen), x, y, color, 0);
            y += 16;
            text = text.substring(maxLen);
        }
        if (text.length() > 0) {
            drawOutlinedText(g, text, x, y, color, 0);
        }
    }

    /**
     * An optional black shadow one pixel down and right, then the text in foreColor.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int foreColor, boolean shadow) {
        if (shadow) {
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, 0);
        }
        g.setColor(foreColor);
        g.drawString(text, x, y, 0);
    }

    /**
     * Script hint text in rows of 13 characters from y = screenHeight - 32, with the bobbing arrow
     * at the lower right.
     */
    private void drawBottomBar(Graphics g, String text) {
        int y0 = screenHeight - 40;
        g.setColor(16776960);
        drawWrappedText(g, text, 10, y0 + 8, (byte) 13, 16776960);
        drawContinueArrows(g, null, "skip");
    }

    /**
     * True once the unit's trap reaction has ended. Trap kind 2 then freezes the unit and kind 3
     * confuses it; any other kind never ends.
     */
    private boolean trapReactionDone(Unit u) {
        switch (this.trapType) {
            case 1:
                if (!u.hurt) {
                    return true;
                }
                return false;
            case 2:
                if (!u.hurt) {
                    u.frozen = true;
                    return true;
                }
                return false;
            case 3:
                if (!u.hurt) {
                    u.confused = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void finishScript() {
        scriptRunning = false;
        boolean toBattle = false;

        // The scripts of chapters 0, 1 and 3 (scriptNumber 1, 2 and 4) fade to the next chapter and
        // that of chapter 10 shows the two ending pages. Every other script, chapter 2's included,
        // hands over to the tactical battle. The cleanup below runs in all cases.
        switch (scriptNumber - 1) {
            case 0:
            case 1:
            case 3:
                fadeToNextChapter();
                break;
            case 2:
            default:
                toBattle = true;
                break;
            case 10:
                showEndingPages((byte) 2);
                break;
        }
        if (toBattle) {
            startTacticalBattle();
        }
        // The chapter music is reset and dropped; loadMap creates a new player for the next
        // chapter.
        if (this.chapterMusic != null) {
            this.chapterMusic.prepare(0);
            this.chapterMusic.stop();
        }
        this.chapterMusic = null;
        this.scriptTokens = null;
        this.commandQueue = null;
        this.afterScript = true;
    }

    /**
     * Turns the unit toward the target, starts the attack with getDamage's value, and waits in
     * state 10 for it to end.
     */
    private void faceAndAttack(Unit unit, Unit target) {
        unit.facing = Battlefield.direction(unit.tileX, unit.tileY, target.tileX, target.tileY);
        unit.startAttack(false, target, (byte) getDamage(unit, target));
        this.state = 10;
    }

    private boolean planRouteTo(byte[] cell, Unit unit, Unit target) {
        int blockIndex;
        if (cell == null) {
            return false;
        }
        // If the cell is in moveArea and is the unit's own cell, the unit attacks without moving.
        // Otherwise a route is searched.
        if ((blockIndex = indexOfCell(this.moveArea, cell[0], cell[1])) > -1 && cell[0] == unit.tileX && cell[1] == unit.tileY) {
            unit.setAlerted(false);
            faceAndAttack(unit, target);
            return true;
        } else if (blockIndex <= -1 || (this.movePath = findRoute(blockIndex, (byte) 7)) == null) {
            return false;
        }
        return true;
    }

    /**
     * Clears the battlefield and returns to the main menu through load stage 5, which reloads the
     * cover image.
     */
    private void exitToMainMenu() throws Exception {
        this.battlefield.reset();
        this.menuCursor = 0;
        startLoading((byte) 5);
    }

    private static void drawFrameAt(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, directGraphics, x, y, w, h, false, new boolean[]{true, true, true, true});
    }

    /**
     * Ending on screen 12 with pages 0 to pageCount - 1, each revealed by a fade. The confirm on
     * the last page returns to the main menu.
     */
    private void showEndingPages(byte pageCount) {
        this.endingPage = 0;
        this.endingPageCount = pageCount;
        screen = 12;
        initFade(true);
    }

    /**
     * Phase 13 darkens the map; advanceChapter runs when the fade is done.
     */
    private void fadeToNextChapter() {
        phase = 13;
        initFade(true);
    }

    private void advanceChapter() throws Exception {
        // After the last chapter the ending follows; before it each call advances the chapter and
        // loads it through stage 2.
        if (this.chapter >= (byte) (mapTypeIndex.length - 1)) {
            showEndingPages((byte) 2);
        } else {
            this.chapter = (byte) (this.chapter + 1);
            startLoading((byte) 2);
        }
        this.afterScript = false;
    }

    /**
     * Screen 5 over a fade. Confirm retries by reloading the saved chapter (stage 4), and back
     * leaves to the main menu.
     */
    private void showDefeatScreen() {
        screen = 5;
        this.soundEffects.play(9, 1);
        initFade(true);
    }

    /**
     * Screen 6: paint slides the banner image and the frame in from 20 pixels apart as
     * bannerOffset drops by 9 per frame. Confirm goes on to the next chapter.
     */
    private void showVictoryScreen() {
        screen = 6;
        this.soundEffects.play(8, 1);
        this.bannerOffset = 20;
        initFade(true);
    }

    /**
     * Example: from (5, 10) with range 1 in direction 0, the line skips the neighbouring cell A
     * and holds the two cells beyond it, as [null, B, C]. A blocked B leaves [null, null, null].
     */
    private byte[][] attackLine(byte x, byte y, byte dir, byte range) {
        byte[] nbr;
        // With range 0 a single step is taken from (x, y). Otherwise the start first moves one
        // neighbour over, and slot 0 stays null while slots 1 and 2 are filled.
        byte[][] path = new byte[(range == 0 ? 1 : 3)][];
        int first = range == 0 ? 0 : 1;
        // Off the map's edge there is no such neighbour: the loop below then stops at once.
        if (range != 0 && (nbr = this.battlefield.adjacentTile(x, y, dir, true)) != null) {
            x = nbr[0];
            y = nbr[1];
        }
        int n = first;
        while (n < path.length) {
            byte fromX = n == first ? x : path[n - 1][0];
            byte fromY = n == first ? y : path[n - 1][1];
            if ((nbr = this.battlefield.adjacentTile(fromX, fromY, dir, true)) == null) {
                break;
            } else if (this.battlefield.isBlocked(nbr[0], nbr[1], false, false)) {
                break;
            } else {
                path[n] = nbr;
                // Each accepted tile is marked occupied, so the next adjacentTile call does not
                // pick it again. A stop leaves the remaining slots null.
                this.battlefield.marks[nbr[0]][nbr[1]] = 1;
                n++;
            }
        }
        return path;
    }

    // Scores the four neighbouring tiles and returns the step data of the cheapest free one.
    private byte[] chooseBestStep(byte fromX, byte fromY, byte goalX, byte goalY, byte gridWidth, Vector visited) {
        byte[][] paths;
        byte[] result;
        int[] scores = new int[4];
        byte[][] dirs = new byte[4][];
        paths = new byte[4][];
        int best = 0;
        int i = 0;
        while (i < 4) {
            dirs[i] = neighborTile(fromX, fromY, (byte) i, gridWidth);
            if (dirs[i] != null) {
                byte nx = dirs[i][0];
                byte ny = dirs[i][1];
                // A score of 2*gridWidth marks a direction as unusable. The tile remembered from
                // the first move is penalised once only, because avoidFirstStep is cleared here.
                if (this.avoidFirstStep && nx == this.firstStepX && ny == this.firstStepY) {
                    scores[i] = gridWidth + gridWidth;
                    this.avoidFirstStep = false;
                } else if (visited.contains(nx + "" + ny)) {
                    scores[i] = gridWidth + gridWidth;
                } else {
                    try {
                        // An index past the end of outerArea, for a row beyond the grid, throws,
                        // and the search then ends with null.
                        result = this.outerArea[(gridWidth * ny) + nx];
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    if (result == null || this.battlefield.isBlocked(result[0], result[1], false, false)) {
                        scores[i] = gridWidth + gridWidth;
                    } else {
                        paths[i] = new byte[4];
                        paths[i][0] = result[0];
                        paths[i][1] = result[1];
                        paths[i][2] = nx;
                        paths[i][3] = ny;
                        scores[i] = pathCost(nx, ny, goalX, goalY, fromX, fromY);
                    }
                }
            } else {
                scores[i] = gridWidth + gridWidth;
            }
            i++;
        }
        // Ties go to the lowest direction, because only a strictly smaller score replaces the
        // best. When every direction scores 2 * gridWidth (18 for gridWidth 9, above any path cost
        // inside the grid), best stays 0 with no step stored, and null comes back.
        int bestScore = scores[0];
        int dir = 0;
        while (dir < 4) {
            if (scores[dir] < bestScore) {
                best = dir;
                bestScore = scores[dir];
            }
            dir++;
        }
        // Only the first call records its chosen tile, which a later call with avoidFirstStep set then
        // penalises.
        if (this.recordFirstStep) {
            this.firstStepX = dirs[best][0];
            this.firstStepY = dirs[best][1];
            this.recordFirstStep = false;
        }
        return paths[best];
    }

    /**
     * The two flank directions findAttackApproach checks: 2 and 3 for facing 0 or 1, 0 and 3 for
     * facing 2 or 3, and 0 and 0 for any other value.
     */
    private static byte[] sideDirections(byte dir) {
        byte[] result = new byte[2];
        switch (dir) {
            case 0:
            case 1:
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

    /**
     * Damage by the facing tier that Battlefield.tierBetween reports: the full attack, a half or a
     * third, rounded down, and 0 for any other tier. Example: attack 25 gives 25, 12 or 8.
     */
    private static int getDamage(Unit attacker, Unit defender) {
        switch (Battlefield.tierBetween(attacker.facing, defender.facing)) {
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
    private static byte[] neighborTile(byte x, byte y, byte dir, byte gridWidth) {
        switch (dir) {
            case 0:
                if (y > 0) {
                    return new byte[]{x, (byte) (y - 1)};
                }
                break;
            case 1:
                if (y < (gridWidth * gridWidth) - gridWidth) {
                    return new byte[]{x, (byte) (y + 1)};
                }
                break;
            case 2:
                if (x % gridWidth > 0) {
                    return new byte[]{(byte) (x - 1), y};
                }
                break;
            case 3:
                if (x % gridWidth < gridWidth - 1) {
                    return new byte[]{(byte) (x + 1), y};
                }
                break;
        }
        return null;
    }

    /**
     * Builds a 7x7 move range around the attacker and routes to cell (fallbackX, fallbackY) inside
     * it. The result is null when findRoute finds no path.
     */
    private Vector routeTo(Unit attacker, byte fallbackX, byte fallbackY) {
        showMoveRange(attacker, (byte) 7);
        return findRoute(indexOfCell(this.moveArea, fallbackX, fallbackY), (byte) 7);
    }

    // Collects up to extent tiles in a line centred on (x, y), stopping each side at the first unusable tile.
    private byte[][] lineTiles(byte x, byte y, int extent, boolean vertical) {
        int n = 0;
        byte[] next;
        // extent must be odd: the centre sits at extent / 2 and each side fills extent / 2 slots,
        // so 7 gives three cells on each side.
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
            // leftBuf steps in direction 3 (vertical) or 1 and fills the slots above the centre;
            // rightBuf steps in direction 2 or 0 and fills the slots below it. A neighbour whose
            // third value is 2 or more stops that side for the rest of the line.
            if (leftBuf != null && (next = this.battlefield.adjacentTile(leftBuf[0], leftBuf[1], vertical ? 3 : 1, false)) != null && next[2] < 2) {
                cells[farRight] = new byte[2];
                cells[farRight][0] = next[0];
                cells[farRight][1] = next[1];
                leftBuf[0] = next[0];
                leftBuf[1] = next[1];
            } else {
                leftBuf = null;
            }
            if (rightBuf != null && (next = this.battlefield.adjacentTile(rightBuf[0], rightBuf[1], vertical ? 2 : 0, false)) != null && next[2] < 2) {
                cells[farLeft] = new byte[2];
                cells[farLeft][0] = next[0];
                cells[farLeft][1] = next[1];
                rightBuf[0] = next[0];
                rightBuf[1] = next[1];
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
        // The line built with vertical set fills the middle row of the grid (row size / 2), one
        // cell per column.
        byte[][] axis = lineTiles((byte) unit.tileX, (byte) unit.tileY, size, true);
        for (int n = 0; n < size; n++) {
            int idx = (size * (size / 2)) + n;
            if (axis[n] != null) {
                ring[idx] = new byte[2];
                ring[idx][0] = axis[n][0];
                ring[idx][1] = axis[n][1];
            }
        }
        // Each column n from 1 to size - 2 is filled by a line of span cells centred on its
        // middle-row cell. For size 7 the spans are 3, 5, 7, 5 and 3 for columns 1 to 5, and
        // columns 0 and 6 keep only their middle cell, which gives the diamond.
        int span = 3;
        int n = 1;
        while (n < size - 1) {
            int start = (size / 2) - (span / 2);
            int centre = (size * (size / 2)) + n;
            if (ring[centre] != null) {
                byte[][] line = lineTiles(ring[centre][0], ring[centre][1], span, false);
                for (int row = start; row < start + span; row++) {
                    int idx = (row * size) + n;
                    if (line[row - start] != null) {
                        ring[idx] = new byte[2];
                        ring[idx][0] = line[row - start][0];
                        ring[idx][1] = line[row - start][1];
                    }
                }
            }
            if (n >= size / 2) {
                span -= 2;
            } else {
                span += 2;
            }
            n++;
        }
        return ring;
    }

    /**
     * Opens the Cipher store named by key and returns Cipher.decrypt(source). It returns null when
     * anything throws, which runLoadStage treats as a missing setting.
     */
    public static String decryptText(String key, String source) {
        String tmp2 = null;
        try {
            Cipher cipher = new Cipher();
            cipher.open(key);
            tmp2 = Cipher.decrypt(source);
            cipher.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tmp2;
    }

    /**
     * Enemies are searched first, so when both lists have a unit on the cell, the enemy is
     * returned.
     */
    private Unit findUnitAt(byte tx, byte ty) {
        Unit found = null;

        int n;
        for (n = 0; n < this.battlefield.enemyUnits.size(); n++) {
            found = (Unit) this.battlefield.enemyUnits.elementAt(n);
            if (tx == found.tileX && ty == found.tileY) {
                return found;
            }
        }
        // Player units are searched only when activeUnit has pet 2, and activeUnit's own cell is
        // skipped.
        if (this.activeUnit.petId == 2) {
            for (n = 0; n < this.battlefield.playerUnits.size(); n++) {
                found = (Unit) this.battlefield.playerUnits.elementAt(n);
                if (tx == found.tileX && ty == found.tileY && (tx != this.activeUnit.tileX || ty != this.activeUnit.tileY)) {
                    return found;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Called when the canvas leaves the display. It opens the pause menu only during play (screen
     * 2).
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Starts a dialogue of the given lines in phase 3 and loads the first piece.
     * loadNextDialogLine sets hasSpeaker again from the line itself.
     */
    private void startDialogue(String[] lines) {
        this.focusUnit = null;
        phase = 3;
        this.dialogIndex = 0;

        this.dialogLines = lines;
        this.lineComplete = false;
        this.dialogLineCount = (byte) this.dialogLines.length;
        this.dialogActive = true;
        this.hasSpeaker = true;

        loadNextDialogLine();
    }

 /** Loads the command and dialogue sequence of the given script into scriptTokens. */
 private void loadScript(int scriptId) {
  // Each script is a flat list read by processCommands: a command token as a string followed by
  // its operands, with unit ids as negative numbers in strings or byte arrays. Chapters 9 and
  // above fall to the default script.
  switch (scriptId) {
   case 0:
    // Script 0 pans the view from cell (6, 34) up to (6, 20), then combines facing changes (-109),
    // dialogues (-108), walks (2), marks (-97), one scripted attack (8) and one death (16).
    scriptTokens = new Object[]{
            "-105", new byte[]{ 6, 34, 6, 20 },
            "-109", new byte[]{ -19, -9, -14 }, new byte[]{ 1, 1, 2 }, null,
            "-109", new byte[]{ -9 }, new byte[]{ 2 }, "-9", "-108", new String[]{
            "-9:大将军，最近国家还太平吧。"
    },
            "-109", new byte[]{ -19 }, new byte[]{ 3 }, "-19", "-108", new String[]{
            "-19:各个城主都在努力维持秩序，人民也很幸福。"
    },
            "-109", new byte[]{ -9 }, new byte[]{ 1 }, "-9", "-108", new String[]{
            "-9:那我就放心了。"
    },
            "-100", "-108", new String[]{
            "-9:咳..咳..咳.....", "-14:王上，你怎么了，您要注意身体呀，不要太操劳了。"
    },
            "-102", "-108", new String[]{
            "-9:（叹气）哎。国家刚统一不久，还有很多战败国在作乱。我为了国家的稳定，无法立刻征讨。很担忧呀。",
                    "-14:王上，您可以让天空城的城主光明，或者我哥哥幻灭来代替您出征的。",
                    "-19:（我贵为大将军，她却不提我的名字。太过份了......）"
    },
            "2", "1", "-17", new byte[]{ 10, 31, 1 },
            "-109", new byte[]{ -18, -12 }, new byte[]{ 1, 1 }, null,
            "2", "1", "-17", new byte[]{ 9, 28, 1 },
            "2", "1", "-17", new byte[]{ 7, 25, 1 },
            "-108", new String[]{
            "-17:秉告王上。"
    },
            "-109", new byte[]{ -9 }, new byte[]{ 1 }, "-9", "-108", new String[]{
            "-9:什么事情这么紧急？", "-17:幽冥城主幻灭......"
    },
            "-109", new byte[]{ -14 }, new byte[]{ 1 }, null,
            "-99", "-97", new byte[]{ -14, -19, -9 },
            "-108", new String[]{
            "-9:幻灭！！！他怎么了？", "-14:我哥哥幻灭？他怎么了？", "-17:幽冥城主幻灭他控制了几乎所有的‘骷髅兵团’，在北方打着旗号叛变了。", "-14:不可能的。我哥哥怎么会......"
    },
            "-101", "-108", new String[]{
            "-9:这怎么可能？幻灭他叛变？？？？？", "-9:（昏过去）啊呀......"
    },
            "-100", "-109", new byte[]{ -14 }, new byte[]{ 2 }, "-14", "-108", new String[]{
            "-14:王上，王上，你怎么了。", "-19:（嘿嘿，正如我所预料的，这下机会来了）"
    },
            "-103", new byte[]{ -19 }, "-19", "-107", new byte[]{ -19 }, new byte[][]{
            new byte[]{ 8, 26 }
    },
            "-19", "8", new byte[]{ -19 }, new byte[]{ -17 },
            "-108", new String[]{
            "-17:啊..."
    },
            "16", "-17", "-109", new byte[]{ -19 }, new byte[]{ 1 }, "-19", "-108", new String[]{
            "-19:你们两个先退下，记住不要把关于王上生病的事情传出去，否则灭你们满门。"
    },
            "-109", new byte[]{ -18, -12 }, new byte[]{ 0, 2 }, (new StringBuffer()).append("").append((Object) null).toString(), "-108", new String[]{
            "-12:（战战兢兢）遵命。", "-18:（战战兢兢）是。"
    },
            "2", "2", "-12", new byte[]{ 11, 29, 0 },
            "-18", new byte[]{ 9, 33, 0 },
            "2", "2", "-12", new byte[]{ 12, 31, 0 },
            "-18", new byte[]{ 10, 35, 0 },
            "2", "1", "-18", new byte[]{ 11, 35, 0 },
            "-109", new byte[]{ -19 }, new byte[]{ 0 }, "-19", "-108", new String[]{
            "-19:皇后，现在我们千万不要把国王病重的消息传出去，以防止其他国家有变。 ", "-19:你先照顾好皇上，我得去查查这件事情，我先告辞了。"
    },
            "2", "1", "-19", new byte[]{ 9, 29, 0 },
            "2", "1", "-19", new byte[]{ 11, 32, 0 },
            "-108", new String[]{
            "-14:我哥哥他，怎么可能叛变呢。我一定要去调查清楚。"
    }
    };
    break;

   case 1:
    // Script 1 pans from (1, 27) to (5, 15) and walks three units in together with one step 2
    // before its first dialogue.
    scriptTokens = new Object[]{
            "-105", new byte[]{ 1, 27, 5, 15 },
            "-109", new byte[]{ -19 }, new byte[]{ 1 }, "-19", "-108", new String[]{
            "-19:来人啊！！！！！"
    },
            "2", "3", "-12", new byte[]{ 6, 18, 1 },
            "-17", new byte[]{ 6, 17, 0 },
            "-18", new byte[]{ 7, 16, 0 },
            "2", "1", "-12", new byte[]{ 4, 17, 1 },
            "-109", new byte[]{ -12 }, new byte[]{ 3 }, null,
            "-108", new String[]{
            "-18:大将军有何吩咐？", "-19:你立刻去见天空城城主光明，让他立刻带兵讨伐幽冥城。", "-18:遵命。", "-19:你去见无量城城主，让他也发兵讨伐幽冥城。", "-17:好的。"
    },
            "2", "2", "-18", new byte[]{ 8, 21, 0 },
            "-17", new byte[]{ 8, 22, 0 },
            "2", "2", "-18", new byte[]{ 10, 26, 0 },
            "-17", new byte[]{ 9, 27, 0 },
            "-109", new byte[]{ -19 }, new byte[]{ 2 }, null,
            "-108", new String[]{
            "-19:王后情怡是我们的障碍，你要想办法，明白吗？", "-12:明白。"
    },
            "2", "1", "-12", new byte[]{ 4, 22, 0 },
            "2", "1", "-12", new byte[]{ 2, 27, 0 },
            "-108", new String[]{
            "-19:哈哈。（一切都在我的预料之中，我的机会来了......）"
    }
    };
    break;

   case 2:
    // Script 2 has no pan, and its last command is a facing change, so the -111 end token follows
    // right after it.
    scriptTokens = new Object[]{
            "2", "1", "-14", new byte[]{ 6, 14, 1 },
            "-108", new String[]{
            "-14:怎么会这样呢....", "-14:不行，我得尽快赶到幽冥城去找哥哥。"
    },
            "2", "1", "-14", new byte[]{ 7, 17, 1 },
            "-107", new byte[]{ -17, -18 }, new byte[][]{
            new byte[]{ 7, 18 },
            new byte[]{ 8, 16 }
    },
            "-17", "-109", new byte[]{ -17, -18 }, new byte[]{ 3, 2 }, null,
            "-108", new String[]{
            "-14:你们是谁？", "-17:嘿嘿。我们是来杀你的。", "-18:少废话，赶快搞定她，回去领赏。"
    },
            "2", "1", "-14", new byte[]{ 6, 15, 1 },
            "-109", new byte[]{ -14 }, new byte[]{ 1 }, null
    };
    break;

   case 3:
    // Script 3 runs two pans in a row, then walks unit -5 one cell at a time.
    scriptTokens = new Object[]{
            "-105", new byte[]{ 2, 6, 2, 20 },
            "-105", new byte[]{ 2, 26, 8, 12 },
            "2", "1", "-5", new byte[]{ 6, 9, 1 },
            "2", "1", "-5", new byte[]{ 5, 6, 1 },
            "-109", new byte[]{ -5 }, new byte[]{ 2 }, "-5",
            "-109", new byte[]{ -5 }, new byte[]{ 1 }, "-5", "-108", new String[]{
            "-5:世界太平的感觉真好呀，好让咱在这养老、退休，呵呵呵~"
    },
            "-105", new byte[]{ 5, 6, 7, 24 },
            "-109", new byte[]{ -6 }, new byte[]{ 2 }, null,
            "-109", new byte[]{ -7 }, new byte[]{ 3 }, "-7", "-108", new String[]{
            "-6:哥们差不多到时候了！", "-7:那就走吧，咱们的事情最好别让光明师父知道呀！", "-6:嘿嘿，开路！"
    },
            "2", "2", "-6", new byte[]{ 9, 24, 0 },
            "-7", new byte[]{ 8, 29, 0 },
            "2", "2", "-6", new byte[]{ 10, 21, 0 },
            "-7", new byte[]{ 10, 24, 0 },
            "2", "1", "-5", new byte[]{ 4, 9, 1 },
            "2", "1", "-5", new byte[]{ 5, 11, 1 },
            "2", "1", "-5", new byte[]{ 4, 14, 1 },
            "2", "1", "-5", new byte[]{ 5, 18, 1 },
            "2", "1", "-5", new byte[]{ 5, 20, 1 },
            "2", "1", "-5", new byte[]{ 6, 23, 1 },
            "-108", new String[]{
            "-5:对了！那两小孩跑那玩去了……让他们回来了我要好好教训教训他们才行。"
    }
    };
    break;

   case 4:
    // Script 4 mixes -104 waits of 20 frames with scripted attacks (8) aimed at units -21 and -20.
    scriptTokens = new Object[]{
            "-105", new byte[]{ 8, 26, 8, 10 },
            "-109", new byte[]{ -7, -6 }, new byte[]{ 1, 0 }, "-6",
            "-108", new String[]{
            "-7:做好心里准备了吗？", "-6:恩！", "-7:那开始吧！"
    },
            "2", "2", "-6", new byte[]{ 8, 13, 0 },
            "-7", new byte[]{ 7, 11, 0 },
            "8", new byte[]{ -6, -7 }, new byte[]{ -21, -20 },
            "8", new byte[]{ -6 }, new byte[]{ -21 },
            "8", new byte[]{ -7 }, new byte[]{ -20 },
            "-109", new byte[]{ -7, -6 }, new byte[]{ 1, 0 }, "-7",
            "-104", "20", "8", new byte[]{ -6, -7 }, new byte[]{ -21, -20 },
            "2", "2", "-6", new byte[]{ 9, 12, 0 },
            "-7", new byte[]{ 8, 10, 0 },
            "-109", new byte[]{ -7, -6 }, new byte[]{ 2, 2 }, "-7",
            "-104", "20", "-109", new byte[]{ -7 }, new byte[]{ 1 }, "-7", "-108", new String[]{
            "-7:哥们，怎样我强吧？"
    },
            "-109", new byte[]{ -6 }, new byte[]{ 0 }, "-6", "-108", new String[]{
            "-6:哈哈，你看看我打的再说吧。"
    },
            "-109", new byte[]{ -7 }, new byte[]{ 2 }, null,
            "-108", new String[]{
            "-7:我实再是太强了，我差点就把这打成洞穴了。"
    },
            "-109", new byte[]{ -6 }, new byte[]{ 2 }, null, "-108", new String[]{
            "-6:我也差点把这坐山都铲平了，嘿嘿。", "-7:你吹牛吧你，山都铲平！"
    },
            "2", "1", "-11", new byte[]{ 4, 23, 1 },
            "2", "1", "-11", new byte[]{ 4, 21, 1 },
            "2", "1", "-7", new byte[]{ 7, 13, 1 },
            "-108", new String[]{
            "-7:快过来看，我发现了一只会动的稻草人呀！", "-6:你就吹吧，这那有会动的稻草人？", "-7:不信你过来看。"
    },
            "2", "1", "-6", new byte[]{ 8, 12, 1 },
            "-109", new byte[]{ -11 }, new byte[]{ 2 }, "-11",
            "-109", new byte[]{ -11 }, new byte[]{ 1 }, null,
            "-109", new byte[]{ -11 }, new byte[]{ 3 }, null,
            "2", "3", "-7", new byte[]{ 8, 15, 0 },
            "-6", new byte[]{ 9, 14, 0 },
            "-11", new byte[]{ 6, 18, 0 },
            "2", "1", "-7", new byte[]{ 7, 18, 1 },
            "2", "1", "-6", new byte[]{ 8, 18, 0 },
            "-108", new String[]{
            "-7:你是人还是鬼？", "-6:废话!", "-7:快说不然你要试一吓咱的威力了，嘿嘿！", "-11:我看你们两应该味道不错，让大爷吃掉你两吧！", "-7:你要吃咱两？那不是开玩笑吗，哈哈!", "-6:我看有点不对劲呀，咱还是回去吧？", "-7:你说什么…？我没听错吧？你怎么这么没胆子呀？", "-6:不是呀！", "-7:要回去?你回吧，胆小鬼子~", "-6:谁说我胆子小呀，来就来！", "-11:你们说完没有，我肚子好饿呀！快来给大爷我吃吧."
    }
    };
    break;

   case 5:
    // Script 5 brings units onto the map with -107 before walking them, and removes unit -18 with
    // 16 after its attack.
    scriptTokens = new Object[]{
            "2", "2", "-6", new byte[]{ 6, 22, 1 },
            "-7", new byte[]{ 5, 23, 0 },
            "2", "2", "-6", new byte[]{ 5, 19, 1 },
            "-7", new byte[]{ 4, 20, 0 },
            "2", "1", "-6", new byte[]{ 5, 14, 1 },
            "2", "1", "-7", new byte[]{ 4, 17, 0 },
            "2", "2", "-6", new byte[]{ 5, 11, 1 },
            "-7", new byte[]{ 4, 14, 0 },
            "2", "2", "-6", new byte[]{ 6, 7, 1 },
            "-7", new byte[]{ 4, 11, 0 },
            "2", "1", "-7", new byte[]{ 5, 7, 0 },
            "2", "1", "-7", new byte[]{ 7, 8, 0 },
            "-109", new byte[]{ -5 }, new byte[]{ 2 }, null,
            "-108", new String[]{
            "-5:你们干吗去了？怎么一身都是伤呀！", "-7:稻……稻草人……", "-6:不是不是……", "-5:你们在说啥呢？慢慢说不用急！", "-6:不是稻草人，而是一只全身长满尸虫的尸人！", "-7:光明叔叔，那只怪物想要把我们吃了！"
    },
            "2", "1", "-18", new byte[]{ 3, 14, 1 },
            "2", "1", "-18", new byte[]{ 4, 11, 1 },
            "2", "1", "-18", new byte[]{ 5, 7, 1 },
            "-108", new String[]{
            "-18:哪位是光明大师？", "-5:我就是，有什么事？", "-18:我代表皇城主公无极大王来告信。", "-5:有话直说！", "-18:是的！主公要请光明大师去幽明城一次，平乱！幽明城主幻灭反乱。", "-5:怎么会有这样的事情发生！！！！", "-18:幽明城主幻灭已经带领着其下的军队到处杀害平民。", "-6:刚才那只怪物不会就是幻灭的手下吧，怪不得这么利害。", "-7:反了反了……幻灭竟然无视俺的存在。攻到这里来了。", "-18:世界要乱了......", "-5:努儡、努傀快告诉我你们在那遇见幻灭手下的。"
    },
            "-107", new byte[]{ -11 }, new byte[][]{
            new byte[]{ 3, 16 }
    },
            "-11", "2", "1", "-11", new byte[]{ 4, 13, 1 },
            "2", "1", "-11", new byte[]{ 5, 10, 1 },
            "8", new byte[]{ -11 }, new byte[]{ -18 },
            "-108", new String[]{
            "-18:啊……"
    },
            "16", "-18", "2", "1", "-5", new byte[]{ 6, 9, 1 },
            "-109", new byte[]{ -6, -7 }, new byte[]{ 2, 2 }, null,
            "-108", new String[]{
            "-11:哈哈……不用找了，本大爷就在这！", "-5:好大的胆子呀，竟然跑到这来了，还杀了一名皇城兵！", "-6:师父就是它，就是这只丑陋的怪物打伤我们的！"
    },
            "-107", new byte[]{ -17, -23 }, new byte[][]{
            new byte[]{ 3, 19 },
            new byte[]{ 3, 20 }
    },
            "-17", "2", "2", "-17", new byte[]{ 5, 14, 1 },
            "-23", new byte[]{ 4, 19, 0 },
            "2", "1", "-17", new byte[]{ 6, 12, 1 },
            "2", "1", "-23", new byte[]{ 4, 14, 0 },
            "-108", new String[]{
            "-5:努傀、努儡快躲到一边去。", "-6:胆小子努儡，快躲到一边去！", "-7:你才是胆小子！", "-11:兄弟们给我上！"
    }
    };
    break;

   case 6:
    // Script 6 alternates -98 marks with attacks that have no targets (8 with null) four times,
    // and ends with the death of unit -22.
    scriptTokens = new Object[]{
            "-105", new byte[]{ 0, 27, 5, 23 },
            "-109", new byte[]{ -10, -13, -16, -22 }, new byte[]{ 3, 3, 3, 2 }, null, "-98", new byte[]{ -22 },
            "8", new byte[]{ -10, -13, -16 }, null, "-98", new byte[]{ -22 },
            "8", new byte[]{ -10, -13, -16 }, null, "-98", new byte[]{ -22 },
            "8", new byte[]{ -10, -13, -16 }, null, "-98", new byte[]{ -22 },
            "8", new byte[]{ -10, -13, -16 }, null,
            "-108", new String[]{
            "-5:好阴森，以前的幽冥城怎么变成这样了？", "-6:好恐怖.....", "-6:我浑身都是鸡皮疙瘩....", "-5:你先等会，不要乱跑，我到前面去看看。", "-6:我也要去！", "-5:好吧，好吧，跟在我后面。别乱跑！"
    },
            "2", "2", "-5", new byte[]{ 6, 32, 1 },
            "-6", new byte[]{ 5, 33, 0 },
            "2", "2", "-5", new byte[]{ 7, 28, 1 },
            "-6", new byte[]{ 5, 29, 0 },
            "2", "2", "-5", new byte[]{ 7, 24, 1 },
            "-6", new byte[]{ 6, 28, 0 },
            "-109", new byte[]{ -5, -6 }, new byte[]{ 0, 0 }, "-5",
            "-108", new String[]{
            "-5:幻灭？是幻灭吗？", "-5:你怎么变成这样子了？？？"
    },
            "-109", new byte[]{ -10, -13, -16, -22 }, new byte[]{ 1, 1, 1, 1 }, null, "-97", new byte[]{ -22 },
            "-108", new String[]{
            "-22:？？？？？？", "-22:你是谁，我的地盘也敢随便乱闯。", "-5:我是光明啊。"
    },
            "2", "1", "-14", new byte[]{ 8, 29, 1 },
            "2", "1", "-14", new byte[]{ 7, 27, 1 },
            "-108", new String[]{
            "-14:哥哥，你怎么成这样子了？？", "-22:搞什么啊，怎么会有这么多人......", "-14:哥哥，我是情怡啊。", "-22:烦死了，你们搞定这几个人，我先走了。"
    },
            "16", "-22"
    };
    break;

   case 7:
    // Script 7 walks two units in, marks unit -8, brings three units in with -107, and ends with a
    // target-less attack and -97 marks.
    scriptTokens = new Object[]{
            "2", "2", "-5", new byte[]{ 6, 27, 1 },
            "-14", new byte[]{ 7, 28, 0 },
            "2", "2", "-5", new byte[]{ 6, 26, 1 },
            "-14", new byte[]{ 6, 27, 0 },
            "-108", new String[]{
            "-5:等等，前面有一个怪物。", "-14:幽冥城怎么会出现这么多怪物？", "-8:来者可是光明护卫？", "-5:你是谁，你到幽冥城来干什么？", "-8:你不在天空城好好呆着享福，干吗跑到这里来送死。", "-5:幽冥城到底发生了什么事情，怎么变成这样了？", "-14:我哥哥幻灭呢？", "-8:既然你们来了，那就在这里了解了你们，省得我再跑一趟。哈哈哈哈。"
    },
            "-98", new byte[]{ -8 }, "-107", new byte[]{ -13, -15, -16 }, new byte[][]{
            new byte[]{ 5, 28 },
            new byte[]{ 6, 25 },
            new byte[]{ 6, 29 }
    },
            "-13", "-109", new byte[]{ -13, -15, -16 }, new byte[]{ 3, 2, 3 }, null,
            "8", new byte[]{ -13, -15, -16 }, null, "-97", new byte[]{ -5, -14 },
            "-108", new String[]{
            "-5:不好！我们中埋伏了。", "-14:那来这么怪物？", "-8:哈哈，兄弟们，干掉他们！！！"
    }
    };
    break;

   case 8:
    // Script 8 is one walk, one facing change and two dialogues.
    scriptTokens = new Object[]{
            "2", "2", "-5", new byte[]{ 7, 19, 1 },
            "-14", new byte[]{ 8, 18, 0 },
            "-108", new String[]{
            "-5:幻灭，。"
    },
            "-109", new byte[]{ -10, -13, -8 }, new byte[]{ 1, 1, 1 }, null,
            "-108", new String[]{
            "-8:你们两个不知死活的家伙，天空有路你不走，幽冥无门......", "-5:少跟我废话！！", "-5:我找幻灭，我有话跟幻灭说。", "-14:哥哥，我是情怡，你到底怎么了？幽冥城到底发生了什么事？", "-8:我们城主正在休息，你最好不要打扰！", "-22:他们是谁？", "-8:不知道从那里跑来两个傻瓜，非要见你！", "-14:哥哥，幽冥城怎么会变成这样？", "-14:他们说你要叛乱......", "-14:王城和天空城到处都有杀人的怪物，这到底是怎么回事......", "-22:怎么到处都有这么多人说话，真是烦死了。", "-8:干掉他们，王城就是我们的了，哈哈！！！", "-5:做梦吧你们！！！！！"
    }
    };
    break;

   default:
    // The default script is a single dialogue line.
    scriptTokens = new Object[]{
            "-108", new String[]{
            "-5:努傀、努儡快躲到一边去。"
    }
    };
    break;
  }
 }

	/**
	 * While scriptRunning, only FIRE or -7 act, and only in actionState -106; otherwise keys are
	 * routed by state.
	 */
	private void handleBattleKey(int keyCode, int act) throws Exception {
		if (scriptRunning) {
			if (act == Canvas.FIRE|| keyCode == -7) {
				switch (actionState) {
					case -106 : { 
						// Ending the -106 wait also sets petId 0 on unit -2 before the script goes
						// on.
						battlefield.unitById(-2).petId = 0;
						processCommands();
						break;
					}
					default:
						break;
				}
			}
			return;
		} else {
			// Keys are read by state; states not listed here ignore keys.
			switch (this.state) {
				case 6: {
					// Rotate directions for the alternative control layout.
					if (!controlSchemeOne) {
					// UP becomes RIGHT, LEFT becomes UP, RIGHT becomes DOWN, DOWN becomes LEFT.
					// FIRE passes through unchanged.
					switch (act) {
						case Canvas.UP : {
							act = Canvas.RIGHT;
							break;
						}
						case Canvas.LEFT : {
							act = Canvas.UP;
							break;
						}
						case Canvas.RIGHT : {
							act = Canvas.DOWN;
							break;
						}
						case Canvas.DOWN : {
							act = Canvas.LEFT;
							break;
						}
					}}
					switch (act) {
					case Canvas.UP:
						moveCursor((byte) 0);
						break;
					case Canvas.LEFT:
						moveCursor((byte) 2);
						break;
					case Canvas.RIGHT:
						moveCursor((byte) 3);
						break;
					case Canvas.DOWN:
						moveCursor((byte) 1);
						break;
					case Canvas.FIRE:
						// tryMoveHero starts the walk and sets state 2; the sound plays only when
						// it succeeds.
						if (tryMoveHero()) {
							soundEffects.play(0, 1);
						}
						break;
					}				
					if (keyCode == -7) {
						activeUnit.setAlerted(false);
						setTurnState(returnState);
					} else {
						if ((act != Canvas.FIRE)) {
							// Any other key points focusUnit at the unit on the cursor's cell.
							// unitGrid is indexed by row * columns + column, with -128 meaning
							// empty, and units are looked up by their id as a string.
							final byte unitId = battlefield.unitGrid[cursorY * battlefield.columns + cursorX];
							if (unitId != -128) {
								this.focusUnit = (Unit)Battlefield.units.get("" + unitId);
							} else {
								battlefield.setViewport(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
								this.focusUnit = null;
							}
						}
					}
					break;
				}
				case 7:{
					// Rotate directions for the alternative control layout.
					if (!controlSchemeOne) {
					switch (act) {
						case Canvas.UP : {
							act = Canvas.RIGHT;
							break;
						}
						case Canvas.LEFT : {
							act = Canvas.UP;
							break;
						}
						case Canvas.RIGHT : {
							act = Canvas.DOWN;
							break;
						}
						case Canvas.DOWN : {
							act = Canvas.LEFT;
							break;
						}
					}}
					switch (act) {
					case Canvas.UP:
						moveCursor((byte) 0);
						break;
					case Canvas.LEFT:
						moveCursor((byte) 2);
						break;
					case Canvas.RIGHT:
						moveCursor((byte) 3);
						break;
					case Canvas.DOWN:
						moveCursor((byte) 1);
						break;
					case Canvas.FIRE:
						// tryAttack moves to state 8 when a unit is under the cursor.
						tryAttack();
						break;
					}
					if (keyCode == -7) {
						activeUnit.setAlerted(false);
						setTurnState(returnState);
					} else {

						if ((act != Canvas.FIRE) ) {
							final byte unitId = battlefield.unitGrid[cursorY * battlefield.columns + cursorX];
							if (unitId != -128) {
								this.focusUnit = (Unit) Battlefield.units.get(unitId + "");
							} else {
								battlefield.setViewport(0, 0, screenWidth, BattleCanvas.screenHeight);
								this.focusUnit = null;
							}
						}
					}
					break;
				}
				case -3 : {
					// Rotate directions for the alternative control layout.
					if (!controlSchemeOne) {
					switch (act) {
						case Canvas.UP : {
							act = Canvas.RIGHT;
							break;
						}
						case Canvas.LEFT : {
							act = Canvas.UP;
							break;
						}
						case Canvas.RIGHT : {
							act = Canvas.DOWN;
							break;
						}
						case Canvas.DOWN : {
							act = Canvas.LEFT;
							break;
						}
					}}
					switch (act) {
					case Canvas.UP:
						moveCursor((byte) 0);
						break;
					case Canvas.LEFT:
						moveCursor((byte) 2);
						break;
					case Canvas.RIGHT:
						moveCursor((byte) 3);
						break;
					case Canvas.DOWN:
						moveCursor((byte) 1);
						break;
					case Canvas.FIRE:
						// tryPetAttack moves to state 14 when a unit in the range is under the
						// cursor.
						tryPetAttack();
						break;
					}
					if (keyCode == -7) {
						activeUnit.setAlerted(false);
						setTurnState(returnState);
					} else {

						if ((act != Canvas.FIRE)) {
							final byte unitId = battlefield.unitGrid[cursorY * battlefield.columns + cursorX];
							if (unitId != -128) {
								this.focusUnit = (Unit) Battlefield.units.get(unitId + "");
							} else {
								battlefield.setViewport(0, 0, screenWidth, BattleCanvas.screenHeight);
								this.focusUnit = null;
							}
						}
					}
					break;
				}
				case -2 : {
					// Rotate directions for the alternative control layout.
					if (!controlSchemeOne) {
					switch (act) {
						case Canvas.UP : {
							act = Canvas.RIGHT;
							break;
						}
						case Canvas.LEFT : {
							act = Canvas.UP;
							break;
						}
						case Canvas.RIGHT : {
							act = Canvas.DOWN;
							break;
						}
						case Canvas.DOWN : {
							act = Canvas.LEFT;
							break;
						}
					}}
					switch (act) {
					case Canvas.UP:
						moveCursor((byte) 0);
						break;
					case Canvas.LEFT:
						moveCursor((byte) 2);
						break;
					case Canvas.RIGHT:
						moveCursor((byte) 3);
						break;
					case Canvas.DOWN:
						moveCursor((byte) 1);
						break;
					case Canvas.FIRE:
						// placeTrap passes the turn on when the trap is set; the sound plays only
						// then.
						if (placeTrap()) {
							soundEffects.play(0, 1); 
						}
						break;
					}
					if (keyCode == -7) {
						activeUnit.setAlerted(false);
						setTurnState(returnState);
					} else {

						if ((act != Canvas.FIRE)) {
							final byte unitId = battlefield.unitGrid[cursorY * battlefield.columns + cursorX];
							if (unitId != -128) {
								this.focusUnit = (Unit) Battlefield.units.get(unitId + "");
							} else {
								battlefield.setViewport(0, 0, screenWidth, BattleCanvas.screenHeight);
								this.focusUnit = null;
							}
						}
					}
					break;
				}
				// State -1 answers only DOWN, going back to the action bubble.
				case -1: {
					switch (act) {
					case 6: {
						setTurnState((byte) 4);
						break;
					}
					}
					break;
				}
				// Bubble 0 keys: UP opens the action bubble, LEFT ends this unit's turn, RIGHT
				// ends the player side's round (the enemy banner follows), and DOWN opens the move
				// selection.
				case 0: {
					switch (act) {
					case 1: {
						lastState = this.state;
						setTurnState((byte) 4);
						break;
					}
					case 2: {
						activateNextPlayerUnit();
						break;
					}
					case 5: {
						startPhase((byte) 18);
						break;
					}
					case 6: {
						// The cancel branch in state 1 writes it back.
						savedFacing = activeUnit.facing;
						startRangeSelect(activeUnit, (byte) 6);
						this.focusUnit = activeUnit;
						break;
					}
					}
					break;
				}
				// Bubble 1, shown after a move, acts like bubble 0 except that DOWN undoes the
				// move.
				case 1: {
					switch (act) {
					case 1: {
						lastState = this.state;
						setTurnState((byte) 4);
						break;
					}
					case 2: {
						activateNextPlayerUnit();
						break;
					}
					case 5: {
						startPhase((byte) 18);
						break;
					}
					case 6: {
						// Undo the move: restore the unit's saved position and facing.
						activeUnit.setAction(activeUnit.idleAction);
						activeUnit.tileX = savedTileX;
						activeUnit.tileY = savedTileY;
						activeUnit.pixelX = savedPixelX;
						activeUnit.pixelY = savedPixelY;
						activeUnit.setSequence(activeUnit.idleSequence);
						activeUnit.setAlerted(false);
						activeUnit.facing = savedFacing;
						setTurnState((byte) 0);
						break;
					}
					}
					break;
				}
				// Action bubble: UP attacks, LEFT opens the trap selection, RIGHT the pet
				// selection, and DOWN goes back. Trap and pet need 10 energy.
				case 4: {
					switch (act) {
					case 1: {
						findEnemyInRange();
						break;
					}
					case 2: {
						if (activeUnit.trapId > -1) {
							if (activeUnit.energy >= 10) {
								startRangeSelect(activeUnit, (byte) -2);
							} else {
								this.showMessage("您的法力不够!");
							}
						}
						break;
					}
					case 5: {
						if (activeUnit.petId > -1) {
							if (activeUnit.energy >= 10) {
								startRangeSelect(activeUnit, (byte) -3);
							} else {
								this.showMessage("您的法力不够!");
							}
						}
						break;
					}
					case 6: {
						this.state = lastState;
						setTurnState(state);
						break;
					}
					}
					break;
				}
				// State 5 answers only DOWN, opening the action bubble.
				case 5: {
					switch (act) {
					case 6: {
						setTurnState((byte) 4);
						break;
					}
					}
					break;
				}
				case 27:
				if (act == Canvas.FIRE|| keyCode == -7) {
					startPhase((byte) 17);
				}
				break;
			}
		}
	}

	/**
	 * panelPage picks the behavior: list paging (0), text scrolling (1 and 3) or the two settings
	 * entries (2).
	 */
	private void handlePanelKey(int keyCode, int act) {
		// Back (-7) leaves any page and drops textLines, so the next panel rebuilds its text.
		if (keyCode == -7) {
			textLines = null;
			screen = fromBattle ? (byte) 2 : (byte) 3;
			return;
		}
		switch (panelPage) {
			case 0:
				// Roster paging wraps around at both ends.
				if (act == Canvas.LEFT) {
					if (selectedIndex > 0) {
						selectedIndex--;
					} else {
						selectedIndex = (byte) (battlefield.playerUnits.size() - 1);
					}
					return;
				}
				if (act == Canvas.RIGHT) {
					if (selectedIndex < battlefield.playerUnits.size() - 1) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}
					return;
				}
				break;
			case 1:
			case 3:
				// Scroll the text by one line, showing nine lines at a time.
				if (act == Canvas.UP) {
					if (textScroll > 0) {
						textScroll--;
					}
					return;
				}
				if (act == Canvas.DOWN) {
					// Nine lines stay visible, so the top line stops at textLineCount - 9; with 12
					// lines, textScroll tops out at 3.
					if (textScroll + 9 < textLineCount) {
						textScroll++;
					}
					return;
				}
				break;
			case 2:
				// UP and DOWN move between the two settings rows; FIRE or -6 changes the selected
				// one.
				if (act != Canvas.FIRE && keyCode != -6) {
					if (act == Canvas.UP) {
						if (selectedIndex > 0) {
							selectedIndex--;
						}
						return;
					}
					if (act == Canvas.DOWN && selectedIndex < 1) {
						selectedIndex++;
					}
					break;
				}
				switch (selectedIndex) {
					case 0:
						toggleSound();
						saveSoundSetting();
						break;
					case 1:
						controlSchemeOne = !controlSchemeOne;
						// Stored "0" means scheme 1. runLoadStage treats a missing record or
						// anything but "1" as scheme 1, so the two must change together.
						writeRecord("ctrl", "value", controlSchemeOne ? "0" : "1");
						break;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

	private void handleDialogueKey(int keyCode, int act) throws Exception {
		if (act == Canvas.FIRE || keyCode == -7) {
			if (lineComplete) {
				// dialogIndex runs from 0 to dialogLineCount - 1.
				if (dialogIndex < dialogLineCount - 1) {
					dialogIndex++;
					loadNextDialogLine();
				} else {
					// After the last line the dialogue closes. While a script runs the command queue resumes,
					// else the dialogue ends.
					dialogActive = false;
					if (scriptRunning) {
						processCommands();
					} else {
						endDialogue();
					}
				}
				return;
			}
			// An unfinished line loads its next piece instead.
			loadNextDialogLine();
		}
	}

	/**
	 * Back resumes like entry 0. UP (1) and DOWN (6) move the cursor over the four entries,
	 * wrapping around at both ends.
	 */
	private void handlePauseMenuKey(int keyCode, int act) {
		if (keyCode == -7) {
			try {
				// The music restarts, looping without end (-1), only when it is not already
				// playing. Playback errors are swallowed so the menu
				// still closes.
				if (chapterMusic.players[0].getState() != Player.STARTED) {
					chapterMusic.play(0, -1);
				}
			} catch (Exception e) {
			}

			pauseMenuOpen = false;
		} else if ((keyCode == -6) || (act == Canvas.FIRE)) {
			switch (menuCursor) {
				case 0:
					try {
						if (chapterMusic.players[0].getState() != Player.STARTED) {
							chapterMusic.play(0, -1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					pauseMenuOpen = false;
					break;
				case 1:
					this.openPanel(true, (byte) 1);
					break;
				case 2:
					this.openPanel(true, (byte) 2);
					break;
				case 3:
					this.showQuitConfirm(true);
					break;
			}
		} else {
			switch (act) {
				case 1:
					if (menuCursor > 0) {
						menuCursor--;
					} else {
						menuCursor = (byte)(pauseMenuLabels.length - 1);
					}
					break;
				case 6:
					if (menuCursor < pauseMenuLabels.length - 1) {
						menuCursor++;
					} else {
						menuCursor = 0;
					}
					break;
			}
		}

	}

	/**
	 * Routes a key by screen. Game actions come from getGameAction, while -6 is compared as a raw
	 * key code acting as confirm and -7 as back throughout.
	 */
	protected final void keyPressed(int keyCode) {
		if (inputBusy) return;
		inputBusy = true;
		int act = getGameAction(keyCode);

		try {
			switch (screen) {
				// Sound question: confirm unmutes and plays a sound, back mutes; both go on to the
				// title prompt.
				case -1: {
					if (keyCode == -6 || act == Canvas.FIRE) {
						MidiPlayer.muted = false;

						soundEffects.play(5, 1);
						screen = 13;
					} else if (keyCode == -7) {
						MidiPlayer.muted = true;

						screen = 13;
					}
					break;
				}
				case 2: {
					// -6 during play opens the pause menu with its cursor on the first entry.
					if (!pauseMenuOpen && keyCode == -6) {
						this.menuCursor=0;
						pauseGame();
						inputBusy = false;
						return;
					}
					if (pauseMenuOpen) {
						this.handlePauseMenuKey(keyCode, act);
						inputBusy = false;
						return;
					}
					switch (phase) {
						case 1: {
							if (act == Canvas.FIRE) {
								activateNextPlayerUnit();
							} else {
								activeUnit.handleKey(keyCode, act);
							}
							break;
						}
						case 3: {
							if (dialogActive) {
								this.handleDialogueKey(keyCode, act);
							}
							break;
						}
						case 4: {
							handleBattleKey(keyCode, act);
							break;
						}
						default:
							break;
					}
					break;
				}
				case 3: {
					// Main menu: UP (1) and DOWN (6) move the cursor with wrap-around, and FIRE or
					// -6 runs the entry and plays the button sound.
					if (act != Canvas.FIRE && keyCode != -6) {
					switch (act) {
						case 1: {
							if (this.menuCursor > 0) {
								// Without a save, skip the "continue" entry.
								if (saveExists==false&&this.menuCursor==2) this.menuCursor=0; else this.menuCursor--;
							} else {
								this.menuCursor = (byte)this.mainMenuLabels.length;
								this.menuCursor--;
							}
							break;
						}
						case 6: {
							if (this.menuCursor < this.mainMenuLabels.length - 1) {
								if (saveExists==false&&this.menuCursor==0) this.menuCursor=2; else this.menuCursor++;
							} else {
								this.menuCursor = 0;
							}
							break;
						}
					}
				} else {
					switch (this.menuCursor) {
						case 0: {
							// With a save, a new game first asks on screen 9, because
							// startNewGame's load writes the save again through saveProgress.
							if (this.saveExists) {
								screen = 9;
							} else {
								this.startNewGame();
							}
							break;
						}
						case 1: {
							if (this.saveExists) {
								this.startLoading((byte) 4);
							}
							break;
						}
						case 2: {
							this.openPanel(false, (byte) 1);
							break;
						}
						case 3: {
							this.openPanel(false, (byte) 2);
							break;
						}
						case 4: {
							this.openPanel(false, (byte) 3);
							break;
						}
						case 5: {
							this.showQuitConfirm(false);
							break;
						}
					
					}
					
						soundEffects.play(0, 1);
				}
				break;
				}
				case 4: {
					// Intro: the first confirm after the fade-in starts the darkening fade; paint
					// closes the intro once that fade is done.
					if ((keyCode == -6 || act == Canvas.FIRE) && fadeDone && !confirmed) {
						confirmed = true;
						this.initFade(true);
					}
					break;
				}
				case 5: {
					// While confirmed is set and fadeDone is not, keys are ignored; otherwise
					// the first accepted key sets confirmed.
					if (!fadeDone && confirmed) {
						inputBusy = false;
						return;
					}
					confirmed=true;
					if (keyCode == -6 || act == Canvas.FIRE) {
						this.startLoading((byte)4);
					} else if (keyCode == -7) {
						this.exitToMainMenu();
					}
					break;
				}
				// Victory: confirm goes on to the next chapter.
				case 6: {
					if (keyCode == -6 || act == Canvas.FIRE) {
						advanceScreen();
					}
					break;
				}
				// Quit prompt: back returns to where it was opened from; confirm leaves the
				// battle, or calls destroyApp(true) on Main.instance when opened from the main
				// menu.
				case 7: {
					if (keyCode == -7) {
						screen = this.fromBattle ? (byte) 2 : (byte) 3;
						break;
					}
					if (keyCode == -6 || act == Canvas.FIRE) {
						if (this.fromBattle) {
							this.exitToMainMenu();
						} else {
							Main.instance.destroyApp(true);
						}
					}
					break;
				}
				case 8: {
					handlePanelKey(keyCode, act);
					break;
				}
				// New-game prompt: back returns to the main menu and confirm starts chapter 0.
				case 9: {
					if (keyCode == -7) {
						screen = 3;
					} else if (keyCode == -6 || act == Canvas.FIRE) {
						this.startNewGame();
					}
					break;
				}
				case 11: {
					screen = 3;
					break;
				}
				case 12: {
					if (!fadeDone && confirmed) {
						inputBusy = false;
						return;
					}
					confirmed = true;
					if (keyCode == -6 || act == Canvas.FIRE) {
						// Each confirm moves to the next of endingPageCount pages, and the last page
						// enters the stage.
						if (endingPage >= this.endingPageCount - 1) {
							this.exitToMainMenu();
						} else {
							this.endingPage++;
							this.initFade(true);
						}
					}
					break;
				}
				// Title prompt: any key plays the button sound and opens the main menu.
				case 13: {
					soundEffects.play(0, 1);
					screen = 3;
					break;
				}
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		inputBusy = false;
	}

	/**
	 * Passes the release to activeUnit when there is one.
	 */
	protected final void keyReleased(int keyCode) {
		getGameAction(keyCode);
		if (activeUnit != null) 
		activeUnit.releaseKey();
	}

	/**
	 * Does the work of loadStage on the run() thread while the loading screen shows, then calls
	 * resolveLoadState. Stages 0 and 6 read the settings and load the shared assets, 2 loads the
	 * new chapter's map and saves, 4 loads the saved chapter's map, and 5 reloads the cover.
	 */
	private void runLoadStage() throws Exception {
		switch (loadStage) {
			case 0:
			case 6: {
				String value = decryptText("rms", "record");

				// saveExists is true only when the "record" entry reads "0". The main menu offers
				// "continue" only when it is set.
				saveExists = value != null && value.equals("0");

				value = decryptText("sound", "close");

				// Sound is muted only when the "close" entry of "sound" reads "1", as
				// saveSoundSetting writes it.
				MidiPlayer.muted = value != null && value.equals("1");

				value = decryptText("vibra", "close");

				if (value != null) {
					value.equals("1");
				}
				value=  decryptText("ctrl", "value");
				// A missing "ctrl" record gives scheme 1, matching the field default.
				controlSchemeOne=  value == null || !value.equals("1");

					loadAssets();
					coverImage = Image.createImage("/res/cover.png");

					// Ten sounds played by index: 0 on menu and move confirms, 2 on pet hits, 5 on
					// the sound question and on level-up, 8 on victory and 9 on defeat.
					soundEffects = new MidiPlayer( new String[] { "/res/button1.mid",

																	 "/res/button2.mid", "/res/hit1.mid", "/res/pet1.mid",

																	 "/res/callup.mid", "/res/levelup.mid", "/res/up.mid", "/res/down.mid",

																	 "/res/actiontip1.mid",

																	 "/res/actiontip2.mid", });

				break;
			}
			case 2: {
				if (directGraphics == null) {
					break;
				}
				loadMap(false);

				// Saving after the map has loaded stores the chapter just entered, so "continue"
				// reloads it.
				this.saveProgress();
				break;
			}
			case 4: {

				if (directGraphics == null) {

					break;
				}
				// loadPlan sets the chapter from the save before that chapter's map is loaded with
				// preserveBattleState set.
				this.loadPlan();

				this.loadMap(true);
				break;

			}
			case 5: {
				coverImage = Image.createImage("/res/cover.png");

				break;

			}
		}
		// animating is cleared after every stage.
		animating = false;
		resolveLoadState();
	}

	private void prepareMessages(byte chapterIndex) {
		// Create or reuse the shared message queue.
		if (this.commandQueue == null) {
			this.commandQueue = new Vector();
		} else {
			this.commandQueue.removeAllElements();
		}
		loadScript(chapterIndex);
		// Copy the chapter's messages into the queue.
		final int length = this.scriptTokens.length;
		for (int i = 0; i < length; ++i) {
			this.commandQueue.addElement(scriptTokens[i]);
		}
		this.commandQueue.addElement("-111");
		// scriptNumber ends up one above the chapter index; chapter 0 gives 1.
		BattleCanvas.scriptNumber = chapterIndex;
		BattleCanvas.scriptNumber++;
	}

	/**
	 * Chooses the page after a load: stages 0 and 5 open the main menu, 6 the sound question, and
	 * 2 and 4 the chapter intro. Stage 3 leaves screen unchanged.
	 */
	private void resolveLoadState() {
		switch (loadStage) {
			case 0:
			case 5: {
				screen = 3;
				break;
			}
			case 6: {
				BattleCanvas.screen = -1;

				return;
			}
			case 2: {

				this.showChapterIntro();

				return;
			}
			case 3: {
				return;
			}
			case 4: {

				this.showChapterIntro();

				return;
			}
		}
	}

	/**
	 * Builds a chapter's battlefield: map data and tiles from the chapter's map number, the
	 * chapter's music, the script queue and the starting view. Example: chapter 3 loads
	 * "/res/1.mpd" and "/res/1.bin" with stage type 0 and music "/res/3.mid".
	 */
	private void loadMap(boolean preserveBattleState) throws Exception {

		this.bannerDone = false;

		if (this.battlefield == null) {
			battlefield = new Battlefield(this);
		}

		this.battlefield.reset();
		this.battlefield.setChapter(this.chapter);
		this.battlefield.loadMapData(this, "/res/" + mapTypeIndex[chapter] + ".mpd");

		this.battlefield.loadTiles("/res/" + mapTypeIndex[chapter] + ".bin", STAGE_TYPES[chapter], preserveBattleState);

		this.battlefield.setViewport(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);

		this.introMusic = null;

		this.chapterMusic = null;

		this.chapterMusic = new MidiPlayer( new String[] { "/res/" + (levelSoundIndex[chapter] + 1) + ".mid", });

		this.introMusic = new MidiPlayer( new String[] { "/res/main.mid", });

		this.inFight = false;

		this.battlefield.eventPending = false;

		this.battlefield.eventRunning = false;

		pauseMenuOpen = false;
		prepareMessages(chapter);
		// Each starting view is the cell where that chapter's script begins, for example (6, 34)
		// for chapter 0, the first cell of script 0's pan. Chapters without their own case start
		// at (2, 6), the first cell of script 3's pan.
		switch (chapter) {
			default: {

				this.battlefield.scrollTo(2, 6, true);

				break;

			}
			case 0: {

				this.battlefield.scrollTo(6, 34, true);

				break;

			}
			case 1: {

				this.battlefield.scrollTo(1, 27, true);

				break;

			}
			case 4: {

				this.battlefield.scrollTo(8, 26, true);

				break;

			}
			case 5: {

				this.battlefield.scrollTo(7, 25, true);

				break;

			}
			case 6: {

				this.battlefield.scrollTo(0, 27, true);

				break;

			}
		}

	}

	/**
	 * Reads the saved chapter from the "plan" entry of the "rms" store, which saveProgress writes;
	 * on an exception the chapter keeps its value.
	 */
	private void loadPlan() {
		try {
			Cipher rs = new Cipher();

			rs.open("rms");
			this.chapter = (byte) Cipher.readInt("plan", 0);

			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Loads the images, panels and animations shared by every chapter, once, in load stages 0 and
	 * 6. A missing resource throws out of runLoadStage.
	 */
	private void loadAssets() throws Exception {

		digitImage = Image.createImage("/res/nums.png");

		deadSprite = new Panel("/res/dead.png", 15, 34);

		buttonSprite = new Panel("/res/button.png", 17, 14);

		
		shadowImage = Image.createImage("/res/shadow.png");

		this.lightEffect = new SpriteAnimation("/res/light.dat", "/res/light.png");

		this.magicEffect = new SpriteAnimation("/res/magic.dat", "/res/magic.png");
		this.fireEffect = new SpriteAnimation("/res/fire.dat", "/res/fire.png");
		 this.diaoSprite= new SpriteAnimation("/res/diao.dat", "/res/diao.png");
		diaoSprite.setSequence(0);
		this.pandaSprite = new SpriteAnimation("/res/panda.dat", "/res/panda.png");
		
		playerBannerTop = Image.createImage("/res/rat_tip.png");

		playerBannerBottom = Image.createImage("/res/tipRole.png");
		enemyBannerTop = Image.createImage("/res/eat_tip.png");

		enemyBannerBottom = Image.createImage("/res/tipEnemy.png");

		this.arrowSprite = new Panel("/res/jiantou.png", 18, 18);

		this.sleepIcons = new Panel("/res/sleep.png", 17, 20);

		this.statusPanel = new Panel("/res/puzzle.png", 40, 40);

		this.trapIcons = new Panel("/res/trap.png", 22, 12);
		cornerImage1 = Image.createImage("/res/corner1.png");

		cornerImage2 = Image.createImage("/res/corner2.png");

		this.portraitPanel = new Panel("/res/icon1.png", 67, 58);

		this.rectImage = Image.createImage("/res/rect.png");

		this.cursorImage = Image.createImage("/res/choice.png");
		pointerImage = Image.createImage("/res/point1.png");
	}

	/**
	 * Moves the cursor one cell in direction dir and scrolls the view to it. A missing neighbour,
	 * or a cell that isBlocked rejects with these flags, leaves the cursor where it is.
	 */
	private void moveCursor(byte dir) {
		final byte[] nextPos = this.battlefield.adjacentTile(this.cursorX, cursorY, dir, false);
		if (nextPos == null ) return;
		if (!this.battlefield.isBlocked(nextPos[0], nextPos[1], false, true)) {
			this.cursorX = nextPos[0];
			
			this.cursorY = nextPos[1];
			
			this.battlefield.scrollTo(this.cursorX, this.cursorY, true);

			
		}
	}

	
	private boolean tryMoveHero() {
		// The target must be one of the cells in moveArea; a negative index means it is out of
		// reach.
		final int cellIndex = indexOfCell(moveArea, (byte) cursorX, (byte) cursorY);
		if (cellIndex < 0) {
			return false;
		}
		if (!this.battlefield.isBlocked(cursorX, cursorY, true, false)) {

			// A cell that already holds a trap is refused like an unreachable one.
			if ( this.battlefield.traps[cursorX][cursorY] == 0) {
				this.movePath = this.findRoute(cellIndex, (byte) 7);
				if (this.movePath != null) {

					// The start cell and pixel position are kept so that bubble 1 can undo the
					// move.
					savedTileX = (byte)this.activeUnit.tileX;
					savedTileY = (byte)this.activeUnit.tileY;
					savedPixelX = this.activeUnit.pixelX;
					savedPixelY = this.activeUnit.pixelY;
					this.activeUnit.setAlerted(false);
					this.activeUnit.followPath(this.movePath);

					this.state = 2;
					return true;
				}
				this.showMessage("不能移动!");
				return false;
			}
		this.showMessage("不能移动!");
			return false;
		}
		this.showMessage("不能移动!");

		return false;
	}

	
	
	
	/**
	 * Starts chapter 0 through load stage 2, which also writes the save.
	 */
	private void startNewGame() throws Exception {
		this.chapter=0;
		startLoading((byte) 2);		
	}

    /**
     * Draws the page selected by screen; an exception is logged and that frame is dropped.
     */
    public final void paint(Graphics graphics)
    {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Font.getFont(0, 1, 8) is the MIDP system face in bold at the small size.
        graphics.setFont(Font.getFont(0, 1, 8));
        try
        {
            switch(screen)
            {
            case -2:
                drawWipe(graphics);
                return;

            case -1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawOutlinedText(graphics, "\u662F\u5426\u8981\u5F00\u542F\u6E38\u620F\u97F3\u6548?", 30, screenHeight - 120, 0xffffff, 0x666666);
                drawSideLabels(graphics, "", "");
                return;

            case 1:
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                drawLoading(graphics);
                return;

            case 2:
                drawScreen(graphics);
                return;

            case 3:
                drawMainMenu(graphics);
                return;

            case 11:
                screen = 3;
                return;

            // Screen 9 dims the cover with 0x88000000, about half-opaque black, before its prompt.
            case 9:
                graphics.drawImage(coverImage, 0, 0, 0);
                int xPoints[] = {
                    0, screenWidth, screenWidth, 0
                };
                int yPoints[] = {
                    0, 0, screenHeight, screenHeight
                };
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 0x88000000);
                drawOutlinedText(graphics, "\u8BB0\u5F55\u5C06\u4F1A\u88AB\u5220\u9664\uFF0C\u8981\u7EE7\u7EED\uFF1F", 20, screenHeight - 115, 0xff0000, 0);
                drawSideLabels(graphics, "", "");
                return;

            case 8:
                drawPanelScreen(graphics);
                return;

            // Screen 7 dims with 0xBB000000; the cover is drawn first only when the prompt came
            // from the main menu.
            case 7:
                if(!fromBattle)
                    graphics.drawImage(coverImage, 0, 0, 0);
                int px[] = {
                    0, screenWidth, screenWidth, 0
                };
                int py[] = {
                    0, 0, screenHeight, screenHeight
                };
                directGraphics.fillPolygon(px, 0, py, 0, 4, 0xbb000000);
                drawOutlinedText(graphics, "\u786E\u5B9A\u8981\u9000\u51FA" + (fromBattle ? "\u6218\u6597" : "\u6E38\u620F") + "?", 45, screenHeight - 120, 0xffffff, 0x666666);
                drawSideLabels(graphics, "", "");
                return;

            case 6:
                battlefield.paint(graphics, directGraphics);
                drawBlackBars(graphics, 40, true);
                int bannerX = (screenWidth - 100) / 2;
                int bannerY = (screenHeight - 20) / 2;
                graphics.drawImage(playerBannerTop, (bannerX + (100 - playerBannerTop.getWidth()) / 2) + bannerOffset, bannerY + (20 - playerBannerTop.getHeight()) / 2, 0);
                drawFrameAt(graphics, bannerX - bannerOffset, bannerY, 100, 20);
                drawText(graphics, "\u606D\u559C,\u6218\u6597\u80DC\u5229!", bannerX + 10 - bannerOffset, bannerY + 4, 0xffffff, true);
                // bannerOffset drops from 20 by 9 per frame to -7, then is held at 0, sliding the
                // image in from the right and the frame from the left.
                if(bannerOffset > 0)
                    bannerOffset -= 9;
                else
                    bannerOffset = 0;
                drawSideLabels(graphics, "\u786E\u5B9A", null);
                return;

            case 5:
                drawBlackBars(graphics, 40, true);
                if(flashFillRect(graphics, 0, 0, screenWidth, screenHeight))
                {
                    int failX = (screenWidth - 100) / 2;
                    int failY = (screenHeight - 20) / 3;
                    graphics.drawImage(enemyBannerTop, failX + (100 - enemyBannerTop.getWidth()) / 2, failY + (20 - enemyBannerTop.getHeight()) / 2, 0);
                    drawFrameAt(graphics, failX, failY + bannerOffset, 100, 20 - bannerOffset * 2);
                    drawText(graphics, "\u6218\u6597\u5931\u8D25!", 60, failY + 4, 0xffffff, true);
                    drawText(graphics, "\u662F\u5426\u8981\u91CD\u65B0\u5F00\u59CB\u6218\u6597?", 35, screenHeight - 30, 0xffffff, true);
                    drawSideLabels(graphics, "", "");
                }
                return;

            case 13:
                graphics.drawImage(coverImage, 0, 0, 0);
                // The prompt is drawn while promptHidden is false. It toggles each time the counter
                // reaches 8, so it shows and hides in stretches of about eight frames.
                if(!promptHidden)
                    drawOutlinedText(graphics, "\u6309\u4EFB\u610F\u952E\u5F00\u59CB\u6E38\u620F\uFF01", 40, screenHeight / 2 + 2, 0xffffff, 0);
                if(blinkCounter >= 8)
                {
                    blinkCounter = 0;
                    promptHidden = !promptHidden;
                }
                blinkCounter++;
                return;

            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int labelY = 25;
                String labels[];
                // Only chapters 0, 3, 6 and 8 have intro text. Any other chapter sets confirmed
                // and goes straight on to the chapter's script without drawing.
                switch(chapter)
                {
                case 0:
                    labels = (new String[] {
                        "      \u65E0\u6781\u7ECF\u8FC7\u957F\u5E74\u5F81\u6218\uFF0C", "\u7EC8\u4E8E\u7EDF\u4E00\u7231\u4E1D\u54E5\u8499\u56FD\uFF0C\u5149", "\u660E\uFF0C\u5E7B\u706D\uFF0C\u65E0\u6B22\u4E09\u5927\u52C7\u58EB", "\u5206\u522B\u5EFA\u7ACB\u5929\u7A7A\u57CE\uFF0C\u5E7D\u51A5\u57CE\uFF0C", "\u65E0\u91CF\u57CE\uFF0C\u4EE5\u4FDD\u969C\u56FD\u5BB6\u7684\u7A33", "\u5B9A\u3002", 
                        "      \u4F46\u4E00\u4E9B\u539F\u672C\u6218\u8D25\u56FD\u7684", "\u5C06\u9886\u628A\u63E1\u65F6\u673A\u5F00\u59CB\u6269\u5F20\uFF0C", "\u5F62\u6210\u53CD\u53DB\u52BF\u529B\u3002\u6574\u4E2A\u56FD\u5BB6", "\u51FA\u73B0\u4E0D\u7A33\u5B9A\u7684\u56E0\u7D20....."
                    });
                    break;

                case 3:
                    labels = (new String[] {
                        "", "      \u5929\u7A7A\u57CE\uFF0C\u7231\u4E1D\u54E5\u8499\u5927", "\u9646\u897F\u90E8\u6700\u7E41\u8363\u660C\u76DB\u7684\u57CE\u5E02\u3002", "\u5929\u7A7A\u57CE\uFF0C\u56DB\u9762\u90FD\u662F\u5C09\u84DD\u7684", "\u5927\u6D77\uFF0C\u8FDC\u8FDC\u671B\u53BB\uFF0C\u5B9B\u5982\u5728", "\u84DD\u8272\u7684\u5929\u7A7A\u4E2D\u9AD8\u8038\u7684\u57CE\u5E02\u3002", "\u5929\u7A7A\u57CE\u7531\u6B64\u5F97\u540D\u3002\u5728\u5F00\u56FD", "\u54E1\u52CB\u4E4B\u4E00\u5149\u660E\u7684\u6CBB\u7406\u4E0B\uFF0C", 
                        "\u6C11\u98CE\u6DF3\u6734\uFF0C\u6B23\u6B23\u5411\u8363......"
                    });
                    break;

                case 6:
                    labels = (new String[] {
                        "      \u4E3A\u8BD7\u4EBA\u6240\u8D5E\u9882\u7684\u795E\u79D8", "\u661F\u5149\u4ECE\u672A\u7167\u8000\u8FD9\u5757\u571F\u5730\uFF0C", "\u653E\u5C04\u51FA\u6E29\u6696\u751F\u547D\u529B\u7684\u9633\u5149", "\u4E5F\u4E0D\u5F97\u5176\u95E8\u800C\u5165\u3002\u8FD9\u91CC\u7684", "\u5929\u7A7A\u662F\u65E0\u8840\u65E0\u6CEA\u7684\u575A\u786C\u5CA9", "\u77F3\uFF0C\u56DB\u5468\u7684\u77F3\u58C1\u7070\u8272\u5355\u8C03\uFF0C", "\u6CDB\u7740\u6B7B\u4EA1\u7684\u6C14\u606F\u3002\u8FD9\u91CC\u4E0D", "\u5C5E\u4E8E\u5149\u660E\u7684\u52BF\u529B\u8303\u56F4\u3002\u6B64", 
                        "\u5904\u5C31\u662F\u5E7D\u51A5\u57CE\u3002"
                    });
                    break;

                case 8:
                    labels = (new String[] {
                        "", "", "      \u5149\u660E\u548C\u60C5\u6021\u7EE7\u7EED\u5BFB\u627E", "\u5E7B\u706D\uFF0C\u5E7D\u51A5\u57CE\u5230\u5904\u5145\u6EE1\u4E86", "\u8840\u8165\uFF0C\u6740\u622E\u3002\u60C5\u6021\u59CB\u7EC8\u4E0D", "\u76F8\u4FE1\u8FD9\u662F\u4E8B\u5B9E......"
                    });
                    break;

                default:
                    confirmed = true;
                    closeChapterIntro();
                    return;
                }
                for(int i = 0; i < labels.length; i++)
                {
                    drawText(graphics, labels[i], 20, labelY, 0xffffff, false);
                    labelY += 16;
                }

                if(flashFillRect(graphics, 0, 0, screenWidth, screenHeight))
                {
                    // confirmed is cleared by showChapterIntro, so an intro entered from there stays on
                    // screen after the flash rather than going on to the script.
                    if(confirmed)
                    {
                        if(introMusic != null)
                            introMusic.stop();
                        closeChapterIntro();
                    }
                }
                drawContinueArrows(graphics, "\u786E\u5B9A", null);
                return;

            case 12:
                // The ending text is rebuilt on every frame from endingPage. Only types 0 and 1
                // have text.
                textLines = null;
                if(flashFillRect(graphics, 0, 0, screenWidth, screenHeight))
                {
                    switch(endingPage)
                    {
                    case 0:
                        textLines = (new String[] {
                            "", "      \u5E7B\u706D\u88AB\u51FB\u8D25\u4E86\uFF0C\u5E7D\u51A5", "\u57CE\u4E00\u591C\u4E4B\u95F4\u53C8\u6062\u590D\u4E86\u5F80\u65E5", "\u7684\u5B81\u9759\uFF0C\u60C5\u6021\u770B\u7740\u54E5\u54E5\u9762", "\u76EE\u5168\u975E\u7684\u5C38\u4F53\uFF0C\u59CB\u7EC8\u6CA1\u6709", "\u660E\u767D\u4E3A\u4EC0\u4E48\u4F1A\u53D1\u751F\u8FD9\u6837\u7684", "\u4E8B\u60C5\u3002\u5979\u51B3\u5B9A\u5148\u56DE\u738B\u57CE\uFF0C", "\u628A\u8FD9\u4E9B\u4E8B\u60C5\u544A\u8BC9\u65E0\u6781......"
                        });
                        break;

                    case 1:
                        textLines = (new String[] {
                            "", "      \u611F\u8C22\u60A8\u5BF9\u661F\u8FB0\u8F6F\u4EF6\u7684", "\u652F\u6301\uFF0C\u795E\u96D5\u7CFB\u5217\u5C06\u9646\u7EED\u63A8", "\u51FA\uFF0C\u7CBE\u5F69\u4E0D\u5BB9\u9519\u8FC7\uFF0C\u656C\u8BF7", "\u671F\u5F85.....", "", 
                            "   \u66F4\u591A\u7CBE\u5F69\u6E38\u620F\u8BF7\u8BBF\u95EE", "     www.studio.example"
                        });
                        break;
                    }
                    // The ending lines are drawn 17 pixels apart from y 20.
                    int lineY = 20;
                    for(int j = 0; j < textLines.length; j++)
                    {
                        drawOutlinedText(graphics, textLines[j], 25, lineY, 0xffffff, 0x666666);
                        lineY += 17;
                    }

                    drawSideLabels(graphics, "", null);
                }
                return;

            // Splash order: each logo shows for logoDurations[logoIndex] + 1 frames, because the frame
            // counter is compared before it is incremented. After the last logo, the images are
            // dropped and load stage 6 is entered.
            case 0:
                // logo splash: each image stays for its own number of frames
                if(logoIndex >= logoImages.length)
                {
                    logoImages = null;
                    startLoading((byte)6);
                    return;
                }
                // The last logo gets a black background and any earlier one a white background;
                // the single logo the constructor queues is therefore shown on black.
                graphics.setColor(logoIndex != logoImages.length - 1 ? 0xffffff : 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int logoX = (screenWidth - logoImages[logoIndex].getWidth()) / 2;
                int logoY = (screenHeight - logoImages[logoIndex].getHeight()) / 2;
                graphics.drawImage(logoImages[logoIndex], logoX, logoY, 0);
                // A duration of 120 gives 121 frames, about five seconds at the 40 ms sleep.
                if(logoTimer >= logoDurations[logoIndex])
                {
                    logoIndex++;
                    logoTimer = 0;
                } else
                {
                    logoTimer++;
                }
                return;

            default:
                return;
            }
        }
        catch(Exception exception)
        {
            Main.logException(exception);
            exception.printStackTrace();
        }
    }

    private void pauseGame()
    {
        // The game pauses only from screen 2. On any other screen this call does nothing.
        if(screen == 2)
        {
            pauseMenuOpen = true;
            try
            {
                if(chapterMusic != null)
                    chapterMusic.stop();
                if(introMusic != null)
                    introMusic.stop();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Sets the start positions of the pet animation that animatePetAttack plays. On the 176x208
     * screen, pet 0 starts at diaoX 144 and diaoY 41 with petX 88, and pet 1 restarts the panda
     * sequence with one repeat at (88, 109).
     */
    private void preparePetAttack(byte petId)
    {
        switch(petId)
        {
        case 0:
            diaoX = (screenWidth / 2 + 88) - 32;
            diaoY = screenHeight / 2 - 35 + 49 - 77;
            petX = screenWidth / 2;
            break;

        case 1:
            pandaSprite.setSequence(0);
            pandaSprite.repeatsLeft = 1;
            petX = screenWidth / 2;
            petY = screenHeight / 2 + 5;
            break;

        case 2:
            diaoX = screenWidth / 2;
            diaoY = 0;
            // For pet 2, petX is derived from the screen height.
            petX = screenHeight / 2 - 50;
            break;
        }
        petHitPending = true;
        attackPending = true;
        petKind = petId;
        // Every pet marks itself ready, sets attackPending and starts a fade.
        initFade(true);
    }

    /**
     * Builds an image from a data resource with one byte range replaced by a patch resource.
     * Example: a patch header of 1000, 100, 50 reads 1000 data bytes and overwrites bytes 100 to
     * 149 with the 50 patch bytes. Returns null when a read fails.
     */
    public final Image loadSplitImage(String dataPath, String patchPath)
    {
        try
        {
            // patch file: full image length, patch offset, patch length, then the patch bytes
            DataInputStream patchStream = new DataInputStream(getClass().getResourceAsStream(patchPath));
            int fullLength = patchStream.readInt();
            int patchOffset = patchStream.readInt();
            int patchLength = patchStream.readInt();
            byte patch[] = new byte[patchLength];
            patchStream.readFully(patch);
            patchStream.close();
            DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream(dataPath));
            byte imageData[] = new byte[fullLength];
            imageStream.readFully(imageData);
            imageStream.close();
            for(int index = patchOffset; index < patchOffset + patchLength; index++)
                imageData[index] = patch[index - patchOffset];

            return Image.createImage(imageData, 0, fullLength);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    private void attackVictim()
    {
        activeUnit.facing = Battlefield.direction(activeUnit.tileX, activeUnit.tileY, victim.tileX, victim.tileY);
        // A unit with a skill uses it on about half of its turns. That path is deferred through
        // attackPending and a fade, while the other attacks at once. Both paths leave state 8.
        if(Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2 == 0 && activeUnit.hasSkill)
        {
            specialAttack = true;
            attackPending = true;
            initFade(true);
        } else
        {
            activeUnit.startAttack(false, victim, (byte)getDamage(activeUnit, victim));
        }
        state = 8;
    }

    /**
     * Starts a unit's death. It enters state 19 for a player unit and 20 otherwise; both count
     * stateTimer from 0 and then wait for the unit's deathDone.
     */
    private void startDeath(Unit unit)
        throws Exception
    {
        unit.setAlerted(false);
        unit.startDying();
        state = battlefield.playerUnits.contains(unit) ? (byte)19 : 20;
        victim = unit;
        stateTimer = 0;
    }

    /**
     * Raises the level and enters phase 6, where drawScreen grows hp and attack to the new level's
     * maxima and then continues the round.
     */
    private void levelUp(Unit unit)
    {
        phase = 6;
        soundEffects.play(5, 1);
        unit.level++;
    }

    /**
     * Result codes: 1 or 2 come from the first other unit that findAttackApproach rates that way,
     * and 2 also sets attackAfterMove. Otherwise the result is 3 when some target can be attacked, and
     * -1 when none can or on an exception.
     */
    private byte evaluateMoves(Unit unit, Vector targets)
    {
        try
        {
            battlefield.scrollTo(unit.tileX, unit.tileY, false);
            findAttackApproach(unit, unit.lockedTarget);
            for(int i = 0; i < targets.size(); i++)
            {
                Unit other;
                if((other = (Unit)targets.elementAt(i)) != unit)
                {
                    byte result = findAttackApproach(unit, other);
                    // enemyTarget is left holding the last unit examined, even when no result was
                    // returned for it.
                    enemyTarget = other;
                    switch(result)
                    {
                    case 1:
                        return 1;

                    case 2:
                        attackAfterMove = true;
                        return 2;
                    }
                }
            }

            attackAfterMove = false;
            // hasAttackableTarget leaves movePath set for state 9 to follow on result 3.
            return hasAttackableTarget(unit, targets) ? (byte)3 : -1;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return -1;
    }

    /**
     * Sets the bar inset to 40; drawBlackBars then grows the bars in unless it is called with
     * reset.
     */
    private void resetBlackBars()
    {
        barInset = 40;
    }

    /**
     * Draws top and bottom black bars of barHeight that grow in by 12 pixels per call from the
     * inset held in barInset. It returns true once the bars are complete. After
     * resetBlackBars (inset 40) with height 40, the bars are 0, 12, 24 and 36 pixels tall, and
     * then full on the fifth call. Passing reset draws full bars at once.
     */
    private boolean drawBlackBars(Graphics graphics, int barHeight, boolean reset)
    {
        battlefield.overlayActive = true;
        int bottomY = screenHeight - barHeight;
        if(reset)
            barInset = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, barHeight - barInset);
        graphics.fillRect(0, bottomY + barInset, screenWidth, barHeight - barInset);
        if(barInset > 0)
        {
            barInset = (byte) Math.max(0, barInset - 12);
            return false;
        } else
        {
            barInset = 0;
            return true;
        }
    }

    public final void run()
    {
        // One frame per pass. The monitor on this object is held through the repaint request, the
        // loading step and the sleep of sleepTime milliseconds. Exceptions are printed, and the
        // loop keeps running until running is false.
        while(running) 
            synchronized(this)
            {
                try
                {
                    repaint();
                    switch(screen)
                    {
                    case 1:
                        runLoadStage();
                        break;
                    }
                    Thread.sleep(sleepTime);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
    }

    /**
     * Marks that a save exists ("record" = "0"), stores the chapter as "plan", then lets each
     * player unit save its own state. Any failure is only printed.
     */
    private void saveProgress()
    {
        try
        {
            Cipher store = new Cipher();
            store.open("rms");
            store.put("record", "0");
            saveExists = true;
            store.put("plan", chapter + "");
            store.close();
            if(battlefield != null)
            {
                for(int i = 0; i < battlefield.playerUnits.size(); i++)
                {
                    ((Unit)battlefield.playerUnits.elementAt(i)).saveState();
                }

            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Writes one key of a named Cipher store, opening and closing the store on every call. The
     * sound and control settings use it.
     */
    public static void writeRecord(String name, String key, String value)
    {
        try
        {
            Cipher encryption = new Cipher();
            encryption.open(name);
            encryption.put(key, value);
            encryption.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Walks from the centre cell of a size-by-size area to cell number goalIndex, counted row by row.
     * Coordinates are 1-based inside a one-cell border, so the row stride into outerArea is size
     * + 2. For example, size 5 and goalIndex 7 give start (3,3) and goal col 3, row 2, and the goal
     * index is 2 * 7 + 3 = 17.
     */
    private Vector findPath(int goalIndex, byte size)
    {
        Vector visited = new Vector();
        Vector path = new Vector();
        byte startCol = (byte)(size / 2 + 1);
        byte startRow = (byte)(size / 2 + 1);
        byte goalCol = (byte)(goalIndex % size + 1);
        byte goalRow = (byte)(goalIndex / size + 1);
        byte width = (byte)(size + 2);
        path.addElement(outerArea[startRow * width + startCol]);
        visited.addElement(startCol + "" + startRow);
        byte col = startCol;
        byte row = startRow;
        byte goal[] = outerArea[goalRow * width + goalCol];
        byte step[];
        while((step = chooseBestStep(col, row, goalCol, goalRow, width, visited)) != null) 
        {
            path.addElement(new byte[] {
                step[0], step[1]
            });
            visited.addElement(step[2] + "" + step[3]);
            col = step[2];
            row = step[3];
            if(step[0] == goal[0] && step[1] == goal[1])
            {
                path.removeElementAt(0);
                return path;
            }
        }
        return null;
    }

    /**
     * Tries once with recordFirstStep set, and if that finds nothing, tries again with avoidFirstStep also
     * set. chooseBestStep clears each flag once it has used it.
     */
    private Vector findRoute(int goalIndex, byte size)
    {
        Vector route;
        recordFirstStep = true;
        if((route = findPath(goalIndex, size)) == null)
        {
            avoidFirstStep = true;
            route = findPath(goalIndex, size);
        }
        return route;
    }

    private boolean placeTrap()
    {
        // The cursor must be on a cell listed in moveArea. Occupied cells and cells that already
        // hold a trap are refused with a message. A successful placement costs 10 MP and moves on
        // to the next target.
        if(indexOfCell(moveArea, (byte)cursorX, (byte)cursorY) < 0)
            return false;
        if(battlefield.isBlocked(cursorX, cursorY, true, false))
        {
            showMessage("\u4E0D\u80FD\u8BBE\u7F6E!");
            return false;
        }
        if(battlefield.traps[cursorX][cursorY] == 0)
        {
            // The trap grid stores the trap id; tryMoveHero refuses player moves onto a cell whose
            // value is not 0.
            battlefield.traps[cursorX][cursorY] = activeUnit.trapId;
            showMessage("\u9677\u9631\u8BBE\u7F6E\u6210\u529F!");
            activeUnit.energy -= 10;
            activateNextPlayerUnit();
            return true;
        } else
        {
            showMessage("\u4E0D\u80FD\u8BBE\u7F6E!");
            return false;
        }
    }

    /**
     * Opens the screen 8 panel on the given page; fromBattle decides where back returns to.
     */
    private void openPanel(boolean inBattle, byte panelType)
    {
        panelPage = panelType;
        screen = 8;
        fromBattle = inBattle;
        selectedIndex = 0;
        // Opening the panel always starts from the first entry and the top of the text.
        textScroll = 0;
    }

    /**
     * Switches the battle state with a fresh bubble slide-in of 24 pixels and no focused unit.
     */
    private void setTurnState(byte newState)
    {
        bubbleOffset = 24;
        state = newState;
        focusUnit = null;
    }

    public final void showNotify()
    {
    }

    /**
     * Starts the battle after a script on the play screen, with the player banner first.
     */
    private void startTacticalBattle()
    {
        screen = 2;
        turnStep = 0;
        bannerTimer = 0;
        startPhase((byte)17);
    }

    /**
     * Begins the chapter's cut scene: the bars are reset, the chapter music loops (-1), and the
     * first script command starts at once.
     */
    private void startChapterScript()
    {
        screen = 2;
        phase = 4;
        resetBlackBars();
        scriptRunning = true;
        chapterMusic.play(0, -1);
        try
        {
            processCommands();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Screen 4 starts with a clearing fade (initFade(false)) over the intro text.
     */
    private void showChapterIntro()
    {
        confirmed = false;
        screen = 4;
        initFade(false);
        // The intro music plays only when showing the chapter 0 text.
        if(chapter == 0)
            introMusic.play(0, -1);
    }
}
