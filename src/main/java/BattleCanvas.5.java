import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas implements Runnable {
	private static final String[] mainMenuLabels = { "开始游戏", "继续游戏", "游戏帮助", "游戏设置",
			"关于游戏", "退出游戏" };
	private static final String[] battleMenuLabels = { "返回游戏", "游戏帮助", "系统设置", "退出战斗" };
	public SpriteAnimation   heroSprite;
	public SpriteAnimation diaoEffect;
	public SpriteAnimation fireEffect;
	public SpriteAnimation lightEffect;
	public SpriteAnimation magicEffect;
	public byte state;
	public static boolean paused;
	public static int     frameCount;
	public static boolean flashEnabled;
	public byte[][][] mapLayers;
	public static byte   battleMode;
	private boolean hasProgress;
	private static boolean alertShown;
	public static byte   cursorMode;
	public int           cursorX;
	public int           cursorY;
	public byte[][]      blockMap;
	short[]       palette = new short[176];
	public static boolean controlInverted = true;
	private byte actionState;
	public Unit selectedUnit;
	public Unit selectedUnit2;
	public Unit targetUnit;
	public static DirectGraphics directGraphics;
	boolean         inputLocked;
	boolean         isPaused;
	private byte currentLine;
	private boolean menuOpen;
	private byte menuCount;
	byte        currentSpeakerId;
	private Vector commandQueue;
	private Object[] messageArray;
	public Image  cursorImage;
	public static Panel  deadSprite;
	public Panel  arrowSprite;
	public Panel  dialogWidget;
	public Image  backgroundImage;
	public Panel  buttonWidget;
	public Panel  damageEffect;
	private byte endingType;
	private byte listSize;
	public static boolean    inDialog;
	public byte              chapter;
	private static final byte[] mapBinaryFlags;
	public static byte phase;
	private byte loseCounter;
	private byte cancelCount;
	public boolean  busy;
	public Image   attackBanner;
	public Image           eatTipImage;
	public Panel           buttonSprite;
	public static Image  cornerImage;
	public static Image  cornerImage2;
	private Image      backgroundImage3;
	public Image       backgroundImage2;
	public static Image   attackBannerShadow;
	public Image        roleTipImage;
	public Image        enemyTipImage;
	public Panel         attackIcons;
	public static boolean    battleStarted;
	private boolean canMove;
	/**
	 * Guards keyPressed against re-entry.
	 */
	private boolean inputBusy;
	/**
	 * Indexed by chapter to pick the map file: chapters 0-2 use map 0, 3-5 map 1, 6-11 map 2. The
	 * chapter must be below 12, the length shared with levelSoundIndex.
	 */
	private static final byte[] mapTypeIndex =
		{  0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, };
	public static int frameDelay;
	public static boolean animating;
	// Step gate for loading extra art, map, and sound resources.
	private static byte loadStage;
	private byte mapLevel;
	public Battlefield battlefield;
	private byte battleType;
	private byte menuCursor;
	private byte selectedIndex;
	private static final byte[] levelSoundIndex =
		{  0, 1, 1, 2, 3, 2, 4, 4, 1, 4, 4, 2, };
	public Image       cursorImage2;
	static Image          backgroundTile;
	public Vector movePath;
	public byte lastState;
	public byte returnState;
	// Saved map-pixel x coordinate so canceling a move can restore the unit.
	public int hudX;
	// Saved map-pixel y coordinate so canceling a move can restore the unit.
	public int hudY;
	// Saved map column so canceling a move can restore the unit.
	public byte cursorCol;
	// Saved map row so canceling a move can restore the unit.
	public byte cursorRow;
	public byte              pendingDamage;
	private boolean dialogOpen;
	public static int        screenHeight;
	public static int         screenWidth;
	MidiPlayer     effectA;
	MidiPlayer     closingScript;
	MidiPlayer eventScript;
	private boolean bannerDone;
	private String[] endingText;

	/**
	 * While battleStarted, only FIRE or -7 act, and only in actionState -106; otherwise keys are
	 * routed by state.
	 */
	private void handleAction(int keyCode, int act) throws Exception {
		if (battleStarted) {
			if (act == Canvas.FIRE|| keyCode == -7) {
				switch (actionState) {
					case -106 : { 
						battlefield.getUnit((byte) -2).secondSkill = 0;
						processCommands();
						break;
					}
					default:
						break;
				}
			}
			return;
		} else {
			switch (this.state) {
				case 6: {
					// Rotate directions for the alternative control layout.
					if (!controlInverted) {
					// With Canvas UP 1, LEFT 2, RIGHT 5, DOWN 6: UP becomes RIGHT, LEFT becomes
					// UP, RIGHT becomes DOWN, DOWN becomes LEFT. FIRE (8) passes through
					// unchanged.
					switch (act) {
						case 1 : {
							act = 5;
							break;
						}
						case 2 : {
							act = 1;
							break;
						}
						case 5 : {
							act = 6;
							break;
						}
						case 6 : {
							act = 2;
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
					case 8:
						if (tryMoveHero()) {
							eventScript.play(0, 1);
						}
						break;
					}				
					if (keyCode == -7) {
						selectedUnit2.setSelected(false);
						resetTurn(returnState);
					} else {
						// FIRE is skipped here because the FIRE action above may already have
						// moved on to another state.
						if ((act != Canvas.FIRE)) {
							// unitGrid is row-major, so cell (x, y) sits at y * columns + x; with
							// 20 columns, (3, 2) is index 43. -128 marks an empty cell, and units
							// are looked up by the decimal text of their id, so id 5 is stored
							// under "5".
							final byte n = battlefield.unitGrid[cursorY * battlefield.columns + cursorX];
							if (n != -128) {
								this.targetUnit = (Unit)Battlefield.units.get("" + n);
							} else {
								battlefield.setViewport(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
								this.targetUnit = null;
							}
						}
					}
					break;
				}
				case 7:{
					// Rotate directions for the alternative control layout.
					if (!controlInverted) {
					switch (act) {
						case 1 : {
							act = 5;
							break;
						}
						case 2 : {
							act = 1;
							break;
						}
						case 5 : {
							act = 6;
							break;
						}
						case 6 : {
							act = 2;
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
					case 8:
						tryAttack();
						break;
					}
					if (keyCode == -7) {
						selectedUnit2.setSelected(false);
						resetTurn(returnState);
					} else {

						if ((act != Canvas.FIRE) ) {
							final byte n = battlefield.unitGrid[cursorY * battlefield.columns + cursorX];
							if (n != -128) {
								this.targetUnit = (Unit) Battlefield.units.get(n + "");
							} else {
								battlefield.setViewport(0, 0, screenWidth, BattleCanvas.screenHeight);
								this.targetUnit = null;
							}
						}
					}
					break;
				}
				case -3 : {
					// Rotate directions for the alternative control layout.
					if (!controlInverted) {
					switch (act) {
						case 1 : {
							act = 5;
							break;
						}
						case 2 : {
							act = 1;
							break;
						}
						case 5 : {
							act = 6;
							break;
						}
						case 6 : {
							act = 2;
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
					case 8:
						attackTarget();
						break;
					}
					if (keyCode == -7) {
						selectedUnit2.setSelected(false);
						resetTurn(returnState);
					} else {

						if ((act != Canvas.FIRE)) {
							final byte n = battlefield.unitGrid[cursorY * battlefield.columns + cursorX];
							if (n != -128) {
								this.targetUnit = (Unit) Battlefield.units.get(n + "");
							} else {
								battlefield.setViewport(0, 0, screenWidth, BattleCanvas.screenHeight);
								this.targetUnit = null;
							}
						}
					}
					break;
				}
				case -2 : {
					// Rotate directions for the alternative control layout.
					if (!controlInverted) {
					switch (act) {
						case 1 : {
							act = 5;
							break;
						}
						case 2 : {
							act = 1;
							break;
						}
						case 5 : {
							act = 6;
							break;
						}
						case 6 : {
							act = 2;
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
					case 8:
						if (placeTrap()) {
							eventScript.play(0, 1); 
						}
						break;
					}
					if (keyCode == -7) {
						selectedUnit2.setSelected(false);
						resetTurn(returnState);
					} else {

						if ((act != Canvas.FIRE)) {
							final byte n = battlefield.unitGrid[cursorY * battlefield.columns + cursorX];
							if (n != -128) {
								this.targetUnit = (Unit) Battlefield.units.get(n + "");
							} else {
								battlefield.setViewport(0, 0, screenWidth, BattleCanvas.screenHeight);
								this.targetUnit = null;
							}
						}
					}
					break;
				}
				case -1: {
					switch (act) {
					case 6: {
						resetTurn((byte) 4);
						break;
					}
					}
					break;
				}
				case 0: {
					switch (act) {
					case 1: {
						// Remember the state so leaving the action menu (state 4, act 6) returns
						// here.
						lastState = this.state;
						resetTurn((byte) 4);
						break;
					}
					case 2: {
						activateNextTarget();
						break;
					}
					case 5: {
						enterBattleState((byte) 18);
						break;
					}
					case 6: {
						// pendingDamage holds the unit's facing, not damage; the cancel branch in
						// state 1 writes it back.
						pendingDamage = selectedUnit2.facing;
						attackUnit(selectedUnit2, (byte) 6);
						this.targetUnit = selectedUnit2;
						break;
					}
					}
					break;
				}
				case 1: {
					switch (act) {
					case 1: {
						lastState = this.state;
						resetTurn((byte) 4);
						break;
					}
					case 2: {
						activateNextTarget();
						break;
					}
					case 5: {
						enterBattleState((byte) 18);
						break;
					}
					case 6: {
						// Undo the move: restore the unit's saved position and facing.
						selectedUnit2.setAction(selectedUnit2.idleAction);
						selectedUnit2.tileX = cursorCol;
						selectedUnit2.tileY = cursorRow;
						selectedUnit2.pixelX = hudX;
						selectedUnit2.pixelY = hudY;
						selectedUnit2.setSequence(selectedUnit2.idleSequence);
						selectedUnit2.setSelected(false);
						selectedUnit2.facing = pendingDamage;
						resetTurn((byte) 0);
						break;
					}
					}
					break;
				}
				case 4: {
					switch (act) {
					case 1: {
						actionMenuUp();
						break;
					}
					case 2: {
						if (selectedUnit2.firstSkill > -1) {
							// A skill needs a set slot (above -1) and at least 10 mana; no mana is
							// spent here.
							if (selectedUnit2.mana >= 10) {
								attackUnit(selectedUnit2, (byte) -2);
							} else {
								this.showMessage("您的法力不够!");
							}
						}
						break;
					}
					case 5: {
						if (selectedUnit2.secondSkill > -1) {
							if (selectedUnit2.mana >= 10) {
								attackUnit(selectedUnit2, (byte) -3);
							} else {
								this.showMessage("您的法力不够!");
							}
						}
						break;
					}
					case 6: {
						this.state = lastState;
						resetTurn(state);
						break;
					}
					}
					break;
				}
				case 5: {
					switch (act) {
					case 6: {
						resetTurn((byte) 4);
						break;
					}
					}
					break;
				}
				case 27:
				if (act == Canvas.FIRE|| keyCode == -7) {
					enterBattleState((byte) 17);
				}
				break;
			}
		}
	}

	/**
	 * battleType picks the behavior: list paging (0), text scrolling (1 and 3) or the two settings
	 * entries (2).
	 */
	private void handleOptionsKey(int keyCode, int act) {
		if (keyCode == -7) {
			endingText = null;
			// Back leaves the options pages for the battle screen when play is in progress, else
			// for the main menu.
			cursorMode = hasProgress ? (byte) 2 : (byte) 3;
			return;
		}
		switch (battleType) {
			case 0:
				if (act == Canvas.LEFT) {
					if (selectedIndex > 0) {
						selectedIndex--;
					} else {
						selectedIndex = (byte) (battlefield.infoList.size() - 1);
					}
					return;
				}
				if (act == Canvas.RIGHT) {
					if (selectedIndex < battlefield.infoList.size() - 1) {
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
					if (loseCounter > 0) {
						loseCounter--;
					}
					return;
				}
				if (act == Canvas.DOWN) {
					// Nine lines stay visible, so the top line stops at cancelCount - 9; with 12
					// lines, loseCounter tops out at 3.
					if (loseCounter + 9 < cancelCount) {
						loseCounter++;
					}
					return;
				}
				break;
			case 2:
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
						deleteSaveData();
						resetProgress();
						break;
					case 1:
						controlInverted = !controlInverted;
						// Stored "0" means inverted. loadSettings treats a missing record or
						// anything but "1" as inverted, so the two must change together.
						saveSetting("ctrl", "value", controlInverted ? "0" : "1");
						break;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

	private void handleTurnAction(int keyCode, int act) throws Exception {
		if (act == Canvas.FIRE || keyCode == -7) {
			if (inputLocked) {
				// currentLine runs from 0 to menuCount - 1.
				if (currentLine < menuCount - 1) {
					currentLine++;
					nextDialogLine();
				} else {
					// After the last line the menu closes. In battle the command queue resumes,
					// else the dialogue ends.
					menuOpen = false;
					if (battleStarted) {
						processCommands();
					} else {
						endDialogue();
					}
				}
				return;
			}
			nextDialogLine();
		}
	}

	private void handleDialogAction(int keyCode, int act) {
		if (keyCode == -7) {
			try {
				// 400 is the MMAPI STARTED state, so the music restarts, looping without end (-1),
				// only when it is not already playing. Playback errors are swallowed so the menu
				// still closes.
				if (effectA.players[0].getState() != 400) {
					effectA.play(0, -1);
				}
			} catch (Exception e1) {
			}

			inDialog = false;
		} else if ((keyCode == -6) || (act == Canvas.FIRE)) {
			switch (menuCursor) {
				case 0:
					try {
						if (effectA.players[0].getState() != 400) {
							effectA.play(0, -1);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					inDialog = false;
					break;
				case 1:
					this.enterBattleMode(true, (byte) 1);
					break;
				case 2:
					this.enterBattleMode(true, (byte) 2);
					break;
				case 3:
					this.setOverlayVisible(true);
					break;
			}
		} else {
			switch (act) {
				case 1:
					if (menuCursor > 0) {
						menuCursor--;
					} else {
						// The cursor wraps over the four battle menu entries.
						menuCursor = (byte)(battleMenuLabels.length - 1);
					}
					break;
				case 6:
					if (menuCursor < battleMenuLabels.length - 1) {
						menuCursor++;
					} else {
						menuCursor = 0;
					}
					break;
			}
		}

	}

	protected final void keyPressed(int keyCode) {
		// Re-entry guard. Every path out of this method must clear inputBusy, including the early
		// returns below, or every later key press is dropped. Exceptions are caught so the reset
		// at the end still runs.
		if (inputBusy) return;
		inputBusy = true;
		int act = getGameAction(keyCode);

		try {
			switch (cursorMode) {
				case -1: {
					// Confirm turns sound on and plays a cue, back turns it off; either way the
					// mode moves to 13.
					if (keyCode == -6 || act == Canvas.FIRE) {
						MidiPlayer.muted = false;

						eventScript.play(5, 1);
						cursorMode = 13;
					} else if (keyCode == -7) {
						MidiPlayer.muted = true;

						cursorMode = 13;
					}
					break;
				}
				case 2: {
					if (!inDialog && keyCode == -6) {
						this.menuCursor=0;
						stopScripts();
						inputBusy = false;
						return;
					}
					if (inDialog) {
						this.handleDialogAction(keyCode, act);
						inputBusy = false;
						return;
					}
					switch (phase) {
						case 1: {
							if (act == Canvas.FIRE) {
								activateNextTarget();
							} else {
								selectedUnit2.handleKey(keyCode, act);
							}
							break;
						}
						case 3: {
							if (menuOpen) {
								this.handleTurnAction(keyCode, act);
							}
							break;
						}
						case 4: {
							handleAction(keyCode, act);
							break;
						}
						default:
							break;
					}
					break;
				}
				case 3: {
					if (act != Canvas.FIRE && keyCode != -6) {
					switch (act) {
						case 1: {
							if (this.menuCursor > 0) {
								// Without a save, skip the "continue" entry.
								if (canMove==false&&this.menuCursor==2) this.menuCursor=0; else this.menuCursor--;
							} else {
								// Wrap from the top entry to the last one, index 5.
								this.menuCursor = (byte)this.mainMenuLabels.length;
								this.menuCursor--;
							}
							break;
						}
						case 6: {
							if (this.menuCursor < this.mainMenuLabels.length - 1) {
								if (canMove==false&&this.menuCursor==0) this.menuCursor=2; else this.menuCursor++;
							} else {
								this.menuCursor = 0;
							}
							break;
						}
					}
				} else {
					switch (this.menuCursor) {
						case 0: {
							if (this.canMove) {
								// With a save present, a new game first asks for confirmation in
								// mode 9.
								cursorMode = 9;
							} else {
								this.startNewGame();
							}
							break;
						}
						case 1: {
							if (this.canMove) {
								this.startLoading((byte) 4);
							}
							break;
						}
						case 2: {
							this.enterBattleMode(false, (byte) 1);
							break;
						}
						case 3: {
							this.enterBattleMode(false, (byte) 2);
							break;
						}
						case 4: {
							this.enterBattleMode(false, (byte) 3);
							break;
						}
						case 5: {
							this.setOverlayVisible(false);
							break;
						}
					
					}
					
						// The button sound plays on every confirm, whether or not the chosen entry
						// did anything.
						eventScript.play(0, 1);
				}
				break;
				}
				case 4: {
					if ((keyCode == -6 || act == Canvas.FIRE) && alertShown && !dialogOpen) {
						dialogOpen = true;
						this.initFade(true);
					}
					break;
				}
				case 5: {
					// While dialogOpen is set and alertShown is not, keys are ignored; otherwise
					// the first accepted key sets dialogOpen.
					if (!alertShown && dialogOpen) {
						inputBusy = false;
						return;
					}
					dialogOpen=true;
					if (keyCode == -6 || act == Canvas.FIRE) {
						this.startLoading((byte)4);
					} else if (keyCode == -7) {
						this.enterStage();
					}
					break;
				}
				case 6: {
					if (keyCode == -6 || act == Canvas.FIRE) {
						advanceScreen();
					}
					break;
				}
				case 7: {
					if (keyCode == -7) {
						cursorMode = this.hasProgress ? (byte) 2 : (byte) 3;
						break;
					}
					if (keyCode == -6 || act == Canvas.FIRE) {
						if (this.hasProgress) {
							this.enterStage();
						} else {
							Main.instance.destroyApp(true);
						}
					}
					break;
				}
				case 8: {
					handleOptionsKey(keyCode, act);
					break;
				}
				case 9: {
					if (keyCode == -7) {
						cursorMode = 3;
					} else if (keyCode == -6 || act == Canvas.FIRE) {
						this.startNewGame();
					}
					break;
				}
				case 11: {
					cursorMode = 3;
					break;
				}
				case 12: {
					if (!alertShown && dialogOpen) {
						inputBusy = false;
						return;
					}
					dialogOpen = true;
					if (keyCode == -6 || act == Canvas.FIRE) {
						// Each confirm moves to the next of listSize pages, and the last page
						// enters the stage.
						if (endingType >= this.listSize - 1) {
							this.enterStage();
						} else {
							this.endingType++;
							this.initFade(true);
						}
					}
					break;
				}
				case 13: {
					eventScript.play(0, 1);
					cursorMode = 3;
					break;
				}
				default:
					break;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		inputBusy = false;
	}

	protected final void keyReleased(int keyCode) {
		getGameAction(keyCode);
		// Key releases reach the unit only while one is selected.
		if (selectedUnit2 != null) 
		selectedUnit2.releaseKey();
	}


	private void loadSettings() throws Exception {
		switch (loadStage) {
			case 0:
			case 6: {
				String str = decryptText("rms", "record");

				// canMove is true only when the "record" entry reads "0". The main menu offers
				// "continue" only when it is set.
				canMove = str != null && str.equals("0");

				str = decryptText("sound", "close");

				MidiPlayer.muted = str != null && str.equals("1");

				str = decryptText("vibra", "close");

				if (str != null) {
					str.equals("1");
				}
				str=  decryptText("ctrl", "value");
				// A missing "ctrl" record gives the inverted layout, matching the field default.
				controlInverted=  str == null || !str.equals("1");

					loadAssets();
					backgroundImage3 = Image.createImage("/res/cover.png");

					eventScript = new MidiPlayer( new String[] { "/res/button1.mid",

																	 "/res/button2.mid", "/res/hit1.mid", "/res/pet1.mid",

																	 "/res/callup.mid", "/res/levelup.mid", "/res/up.mid", "/res/down.mid",

																	 "/res/actiontip1.mid",

																	 "/res/actiontip2.mid", });

				break;
			}
			case 2: {
				// Stages 2 and 4 need directGraphics. Without it nothing loads here, but
				// resolveLoadState below still runs.
				if (directGraphics == null) {
					break;
				}
				loadMap(false);

				this.saveProgress();
				break;
			}
			case 4: {

				if (directGraphics == null) {

					break;
				}
				this.loadPlan();

				this.loadMap(true);
				break;

			}
			case 5: {
				backgroundImage3 = Image.createImage("/res/cover.png");

				break;

			}
		}
		// Cleared after every stage, including ones that loaded nothing.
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
		loadMessages((int) chapterIndex);
		// Copy the chapter's messages into the queue.
		final int length = this.messageArray.length;
		for (int i = 0; i < length; ++i) {
			this.commandQueue.addElement(messageArray[i]);
		}
		// "-111" is always appended after the chapter's messages, so the queue is never empty
		// after this call.
		this.commandQueue.addElement("-111");
		// battleMode ends up one above the chapter index; chapter 0 gives 1.
		BattleCanvas.battleMode = (byte)chapterIndex;
		BattleCanvas.battleMode++;
	}	private void resolveLoadState() {
		// Each load stage leads somewhere: 0 and 5 to the main menu, 6 to the sound prompt, 2 and
		// 4 start the stage, 3 stays put.
		switch (loadStage) {
			case 0:
			case 5: {
				cursorMode = 3;
				break;
			}
			case 6: {
				BattleCanvas.cursorMode = (byte)-1;

				return;
			}
			case 2: {

				this.startStage();

				return;
			}
			case 3: {
				return;
			}
			case 4: {

				this.startStage();

				return;
			}
		}
	}	private void loadMap(boolean preserveBattleState) throws Exception {

		this.bannerDone = false;

		// The Battlefield is built once and reset on every later load.
		if (this.battlefield == null) {
			battlefield = new Battlefield(this);
		}

		this.battlefield.reset();
		this.battlefield.setChapter(this.chapter);
		// For example, chapter 4 loads "/res/1.mpd" and "/res/1.bin".
		this.battlefield.loadMapData(this, "/res/" + mapTypeIndex[chapter] + ".mpd");
		final String binPath = "/res/" + mapTypeIndex[chapter] + ".bin";

		this.battlefield.loadTiles(binPath, mapBinaryFlags[chapter], preserveBattleState);

		this.battlefield.setViewport(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);

		this.closingScript = null;

		this.effectA = null;

		// Music files are numbered from 1, so chapter 3, with levelSoundIndex 2, plays
		// "/res/3.mid".
		this.effectA = new MidiPlayer( new String[] { "/res/" + (levelSoundIndex[chapter] + 1) + ".mid", });

		this.closingScript = new MidiPlayer( new String[] { "/res/main.mid", });

		this.busy = false;

		this.battlefield.eventPending = false;

		this.battlefield.eventRunning = false;

		inDialog = false;
		prepareMessages(chapter);
		// Chapters without a case start the cursor at (2, 6).
		switch (chapter) {
			default: {

				this.battlefield.moveCursorTo((byte) 2, (byte) 6, true);

				break;

			}
			case 0: {

				this.battlefield.moveCursorTo((byte) 6, (byte) 34, true);

				break;

			}
			case 1: {

				this.battlefield.moveCursorTo((byte) 1, (byte) 27, true);

				break;

			}
			case 4: {

				this.battlefield.moveCursorTo((byte) 8, (byte) 26, true);

				break;

			}
			case 5: {

				this.battlefield.moveCursorTo((byte) 7, (byte) 25, true);

				break;

			}
			case 6: {

				this.battlefield.moveCursorTo((byte) 0, (byte) 27, true);

				break;

			}
		}

	}	private void loadPlan() {
		try {
			Cipher rs = new Cipher();

			rs.open("rms");
			// If the record cannot be read, the exception is printed and chapter keeps its prior
			// value.
			this.chapter = (byte) Cipher.readInt("plan", 0);

			rs.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}
	
	private void loadAssets() throws Exception {

		backgroundTile = Image.createImage("/res/nums.png");

		deadSprite = new Panel("/res/dead.png", 15, 34);

		buttonSprite = new Panel("/res/button.png", 17, 14);

		
		attackBannerShadow = Image.createImage("/res/shadow.png");

		this.lightEffect = new SpriteAnimation("/res/light.dat", "/res/light.png");

		this.magicEffect = new SpriteAnimation("/res/magic.dat", "/res/magic.png");
		this.fireEffect = new SpriteAnimation("/res/fire.dat", "/res/fire.png");
		 this.diaoEffect= new SpriteAnimation("/res/diao.dat", "/res/diao.png");
		diaoEffect.setSequence(0);
		this.heroSprite = new SpriteAnimation("/res/panda.dat", "/res/panda.png");
		
		attackBanner = Image.createImage("/res/rat_tip.png");

		roleTipImage = Image.createImage("/res/tipRole.png");
		eatTipImage = Image.createImage("/res/eat_tip.png");

		enemyTipImage = Image.createImage("/res/tipEnemy.png");

		this.arrowSprite = new Panel("/res/jiantou.png", 18, 18);

		this.buttonWidget = new Panel("/res/sleep.png", 17, 20);

		this.dialogWidget = new Panel("/res/puzzle.png", 40, 40);

		this.damageEffect = new Panel("/res/trap.png", 22, 12);
		cornerImage = Image.createImage("/res/corner1.png");

		cornerImage2 = Image.createImage("/res/corner2.png");

		this.attackIcons = new Panel("/res/icon1.png", 67, 58);

		this.cursorImage2 = Image.createImage("/res/rect.png");

		this.cursorImage = Image.createImage("/res/choice.png");
		backgroundImage = Image.createImage("/res/point1.png");
	}
	/**
	 * dir is 0 up, 1 down, 2 left, 3 right, as the key handlers pass it.
	 */
	private void moveCursor(byte dir) {
		final byte[] nextPos = this.battlefield.neighbor(this.cursorX, cursorY, dir, false);
		// null means no neighbor in that direction; a blocked cell also leaves the cursor where it
		// is.
		if (nextPos == null ) return;
		if (!this.battlefield.isBlocked(nextPos[0], nextPos[1], false, true)) {
			this.cursorX = nextPos[0];
			
			this.cursorY = nextPos[1];
			
			this.battlefield.moveCursorTo((byte)this.cursorX, (byte)this.cursorY, true);

			
		}
	}
	
	private boolean tryMoveHero() {
		// The target must be one of the cells in blockMap; a negative index means it is out of
		// reach.
		final int n = indexOfCell(blockMap, (byte) cursorX, (byte) cursorY);
		if (n < 0) {
			return false;
		}
		if (!this.battlefield.isBlocked(cursorX, cursorY, true, false)) {

			if ( this.battlefield.terrain[cursorX][cursorY] == 0) {
				this.movePath = this.findRoute(n, (byte) 7);
				if (this.movePath != null) {

					// Save tile and pixel position before followPath moves the unit, so cancel in
					// state 1 can put it back.
					cursorCol = (byte)this.selectedUnit2.tileX;
					cursorRow = (byte)this.selectedUnit2.tileY;
					hudX = this.selectedUnit2.pixelX;
					hudY = this.selectedUnit2.pixelY;
					this.selectedUnit2.setSelected(false);
					this.selectedUnit2.followPath(this.movePath);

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
	
	
	
	private void startNewGame() throws Exception {
		// Stage 2 loads chapter 0's map and then saves progress.
		this.chapter=0;
		startLoading((byte) 2);		
	}

}
