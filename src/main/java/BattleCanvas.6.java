import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas
    implements Runnable
{
    public SpriteAnimation heroSprite;
    public SpriteAnimation diaoEffect;
    public byte state;
    public static boolean paused;
    public static int frameCount;

    private byte animFrame;
    private boolean hasProgress;

    public static byte cursorMode;

    public int cursorX;
    public int cursorY;
    public byte[][] blockMap;
    public Unit selectedUnit;
    public Unit selectedUnit2;
    public Unit targetUnit;
    private int[] barWidths;
    public static DirectGraphics directGraphics;
    boolean inputLocked;
    boolean isPaused;
    byte offsetX;
    byte currentSpeakerId;
    String currentText;
    public Panel dialogWidget;
    public Image backgroundImage2;
    private byte endingType;
    private boolean firstMove;
    public static boolean inDialog;
    public byte chapter;
    public static byte phase;
    private byte loseCounter;
    public Image attackBanner;
    public Image eatTipImage;
    private Image backgroundImage3;
    public Image cursorImage;
    public static Image cursorImageAlt;
    public boolean needsRedraw;
    private boolean autoAdvance;
    public static boolean battleStarted;
    private boolean actionPending;
    private boolean canMove;
    private Image[] logoImages;
    private byte mapLevel;
    private byte splashFrame;
    public Battlefield battlefield;
    private byte battleType;
    private static byte nextState;
    private byte selectedIndex;
    private boolean blinkOn;
    private byte blinkCounter;
    public byte[][] attackCells;
    public boolean layoutReady;
    public int menuX;
    public int menuY;
    public byte animPhase;
    public int animX;
    public int animY;
    private boolean dialogOpen;
    private Unit bonusUnit;
    private byte battlePhase;
    private Unit currentTarget;
    private byte autoTurnDelay;
    private boolean playerTurn;
    public static int screenHeight;
    public static int screenWidth;
    private boolean firstTurn;
    private byte frameDelay2;
    MidiPlayer effectA;
    MidiPlayer closingScript;
    MidiPlayer eventScript;
    private int bannerOffset;
    private byte bannerStep;
    private String[] endingText;

    public final void paint(Graphics graphics)
    {
        // Fetched on every paint because the DirectGraphics wraps this particular Graphics object.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // System face, bold style, small size.
        graphics.setFont(Font.getFont(0, 1, 8));
        try
        {
            switch(cursorMode)
            {
            case -2:
                drawPreload(graphics);
                return;

            case -1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawOutlinedText(graphics, "\u662F\u5426\u8981\u5F00\u542F\u6E38\u620F\u97F3\u6548?", 30, screenHeight - 120, 0xffffff, 0x666666);
                drawSideLabels(graphics, "", "");
                return;

            case 1: // '\001'
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                drawLoading(graphics);
                return;

            case 2: // '\002'
                drawScreen(graphics);
                return;

            case 3: // '\003'
                drawMainMenu(graphics);
                return;

            // Draws nothing and switches to the main menu on the next paint.
            case 11: // '\013'
                cursorMode = 3;
                return;

            case 9: // '\t'
                graphics.drawImage(backgroundImage3, 0, 0, 0);
                int y = screenHeight;
                int x = screenWidth;
                byte b = 0;
                int _x = 0;
                int _y = b;
                int xPoints[] = {
                    _x + 0, _x + x, _x + x, _x + 0
                };
                int yPoints[] = {
                    _y + 0, _y + 0, _y + y, _y + y
                };
                int _n = 4;
                int _argb = 0x88000000;
                // Darkens the whole screen with a translucent ARGB fill. Alpha 0x88 is used here
                // and 0xbb in state 7.
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, _n, _argb);
                drawOutlinedText(graphics, "\u8BB0\u5F55\u5C06\u4F1A\u88AB\u5220\u9664\uFF0C\u8981\u7EE7\u7EED\uFF1F", 20, screenHeight - 115, 0xff0000, 0);
                drawSideLabels(graphics, "", "");
                return;

            case 8: // '\b'
                drawPanelScreen(graphics);
                return;

            case 7: // '\007'
                // With battle progress, no background is drawn, so the overlay covers whatever the
                // canvas already holds.
                if(!hasProgress)
                    graphics.drawImage(backgroundImage3, 0, 0, 0);
                int cx = screenHeight;
                int cy = screenWidth;
                int b1 = 0;
                int b2 = b1;
                int px[] = {
                    0 + b2, 0 + cy, 0 + cy, 0 + b2
                };
                int b3 = 0;
                int b4 = b3;
                int py[] = {
                    0 + b4, 0 + b4, 0 + cx, 0 + cx
                };
                int count = 4;
                int argb = 0xbb000000;
                directGraphics.fillPolygon(px, 0, py, 0, count, argb);
                String s = hasProgress ? "\u6218\u6597" : "\u6E38\u620F";
                drawOutlinedText(graphics, (new StringBuffer()).append("\u786E\u5B9A\u8981\u9000\u51FA").append(s).append("?").toString(), 45, screenHeight - 120, 0xffffff, 0x666666);
                drawSideLabels(graphics, "", "");
                return;

            case 6: // '\006'
                battlefield.paint(graphics, directGraphics);
                drawBlackBars(graphics, 40, true);
                int lx = 0;
                int by = 0;
                int bannerX = (screenWidth - 100) / 2;
                int bannerY = (screenHeight - 20) / 2;
                // The banner image starts bannerOffset to the right, while its frame and text
                // start bannerOffset to the left. They meet as the offset drops by 9 per frame and
                // is then clamped to 0.
                graphics.drawImage(attackBanner, (bannerX + (100 - attackBanner.getWidth()) / 2) + bannerOffset, bannerY + (20 - attackBanner.getHeight()) / 2, 0);
                drawFrameAt(graphics, bannerX - bannerOffset, bannerY, 100, 20);
                drawText(graphics, "\u606D\u559C,\u6218\u6597\u80DC\u5229!", bannerX + 10 - bannerOffset, bannerY + 4, 0xffffff, true);
                if(bannerOffset > 0)
                    bannerOffset -= 9;
                else
                    bannerOffset = 0;
                drawSideLabels(graphics, "\u786E\u5B9A", null);
                return;

            case 5: // '\005'
                drawBlackBars(graphics, 40, true);
                // The result text and prompt appear only once flashFillRect reports that its flash
                // is finished.
                if(flashFillRect(graphics, 0, 0, screenWidth, screenHeight))
                {
                    int fx = 0;
                    int fy = 0;
                    int failX = (screenWidth - 100) / 2;
                    int failY = (screenHeight - 20) / 3;
                    graphics.drawImage(eatTipImage, failX + (100 - eatTipImage.getWidth()) / 2, failY + (20 - eatTipImage.getHeight()) / 2, 0);
                    drawFrameAt(graphics, failX, failY + bannerOffset, 100, 20 - bannerOffset * 2);
                    drawText(graphics, "\u6218\u6597\u5931\u8D25!", 60, failY + 4, 0xffffff, true);
                    drawText(graphics, "\u662F\u5426\u8981\u91CD\u65B0\u5F00\u59CB\u6218\u6597?", 35, screenHeight - 30, 0xffffff, true);
                    drawSideLabels(graphics, "", "");
                }
                return;

            case 13: // '\r'
                graphics.drawImage(backgroundImage3, 0, 0, 0);
                int lx1 = 0;
                int by1 = 0;
                int textY = screenHeight / 2;
                // The prompt is drawn while blinkOn is false. It toggles each time the counter
                // reaches 8, so it shows and hides in stretches of about eight frames.
                if(!blinkOn)
                    drawOutlinedText(graphics, "\u6309\u4EFB\u610F\u952E\u5F00\u59CB\u6E38\u620F\uFF01", 40, textY + 2, 0xffffff, 0);
                if(blinkCounter >= 8)
                {
                    blinkCounter = 0;
                    blinkOn = !blinkOn;
                }
                blinkCounter++;
                return;

            case 4: // '\004'
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                Object obj = null;
                int i1 = 0;
                int j1 = 25;
                String labels[];
                // Only chapters 0, 3, 6 and 8 have intro text. Any other chapter marks the dialog
                // open and goes straight back to the menu without drawing.
                switch(chapter)
                {
                case 0: // '\0'
                    labels = (new String[] {
                        "      \u65E0\u6781\u7ECF\u8FC7\u957F\u5E74\u5F81\u6218\uFF0C", "\u7EC8\u4E8E\u7EDF\u4E00\u7231\u4E1D\u54E5\u8499\u56FD\uFF0C\u5149", "\u660E\uFF0C\u5E7B\u706D\uFF0C\u65E0\u6B22\u4E09\u5927\u52C7\u58EB", "\u5206\u522B\u5EFA\u7ACB\u5929\u7A7A\u57CE\uFF0C\u5E7D\u51A5\u57CE\uFF0C", "\u65E0\u91CF\u57CE\uFF0C\u4EE5\u4FDD\u969C\u56FD\u5BB6\u7684\u7A33", "\u5B9A\u3002", 
                        "      \u4F46\u4E00\u4E9B\u539F\u672C\u6218\u8D25\u56FD\u7684", "\u5C06\u9886\u628A\u63E1\u65F6\u673A\u5F00\u59CB\u6269\u5F20\uFF0C", "\u5F62\u6210\u53CD\u53DB\u52BF\u529B\u3002\u6574\u4E2A\u56FD\u5BB6", "\u51FA\u73B0\u4E0D\u7A33\u5B9A\u7684\u56E0\u7D20....."
                    });
                    break;

                case 3: // '\003'
                    labels = (new String[] {
                        "", "      \u5929\u7A7A\u57CE\uFF0C\u7231\u4E1D\u54E5\u8499\u5927", "\u9646\u897F\u90E8\u6700\u7E41\u8363\u660C\u76DB\u7684\u57CE\u5E02\u3002", "\u5929\u7A7A\u57CE\uFF0C\u56DB\u9762\u90FD\u662F\u5C09\u84DD\u7684", "\u5927\u6D77\uFF0C\u8FDC\u8FDC\u671B\u53BB\uFF0C\u5B9B\u5982\u5728", "\u84DD\u8272\u7684\u5929\u7A7A\u4E2D\u9AD8\u8038\u7684\u57CE\u5E02\u3002", "\u5929\u7A7A\u57CE\u7531\u6B64\u5F97\u540D\u3002\u5728\u5F00\u56FD", "\u54E1\u52CB\u4E4B\u4E00\u5149\u660E\u7684\u6CBB\u7406\u4E0B\uFF0C", 
                        "\u6C11\u98CE\u6DF3\u6734\uFF0C\u6B23\u6B23\u5411\u8363......"
                    });
                    break;

                case 6: // '\006'
                    labels = (new String[] {
                        "      \u4E3A\u8BD7\u4EBA\u6240\u8D5E\u9882\u7684\u795E\u79D8", "\u661F\u5149\u4ECE\u672A\u7167\u8000\u8FD9\u5757\u571F\u5730\uFF0C", "\u653E\u5C04\u51FA\u6E29\u6696\u751F\u547D\u529B\u7684\u9633\u5149", "\u4E5F\u4E0D\u5F97\u5176\u95E8\u800C\u5165\u3002\u8FD9\u91CC\u7684", "\u5929\u7A7A\u662F\u65E0\u8840\u65E0\u6CEA\u7684\u575A\u786C\u5CA9", "\u77F3\uFF0C\u56DB\u5468\u7684\u77F3\u58C1\u7070\u8272\u5355\u8C03\uFF0C", "\u6CDB\u7740\u6B7B\u4EA1\u7684\u6C14\u606F\u3002\u8FD9\u91CC\u4E0D", "\u5C5E\u4E8E\u5149\u660E\u7684\u52BF\u529B\u8303\u56F4\u3002\u6B64", 
                        "\u5904\u5C31\u662F\u5E7D\u51A5\u57CE\u3002"
                    });
                    break;

                case 8: // '\b'
                    labels = (new String[] {
                        "", "", "      \u5149\u660E\u548C\u60C5\u6021\u7EE7\u7EED\u5BFB\u627E", "\u5E7B\u706D\uFF0C\u5E7D\u51A5\u57CE\u5230\u5904\u5145\u6EE1\u4E86", "\u8840\u8165\uFF0C\u6740\u622E\u3002\u60C5\u6021\u59CB\u7EC8\u4E0D", "\u76F8\u4FE1\u8FD9\u662F\u4E8B\u5B9E......"
                    });
                    break;

                default:
                    dialogOpen = true;
                    returnToMenu();
                    return;
                }
                // Lines start at y = 25 and are 16 pixels apart.
                for(int i = 0; i < labels.length; i++)
                {
                    drawText(graphics, labels[i], 20, j1, 0xffffff, false);
                    j1 += 16;
                }

                if(flashFillRect(graphics, 0, 0, screenWidth, screenHeight))
                {
                    // dialogOpen is cleared by showEnding, so an intro entered from there stays on
                    // screen after the flash rather than returning to the menu.
                    if(dialogOpen)
                    {
                        if(closingScript != null)
                            closingScript.stop2();
                        returnToMenu();
                    }
                }
                drawScrollIndicators(graphics, "\u786E\u5B9A", null);
                return;

            case 12: // '\f'
                // The ending text is rebuilt on every frame from endingType. Only types 0 and 1
                // have text.
                endingText = null;
                if(flashFillRect(graphics, 0, 0, screenWidth, screenHeight))
                {
                    switch(endingType)
                    {
                    case 0: // '\0'
                        endingText = (new String[] {
                            "", "      \u5E7B\u706D\u88AB\u51FB\u8D25\u4E86\uFF0C\u5E7D\u51A5", "\u57CE\u4E00\u591C\u4E4B\u95F4\u53C8\u6062\u590D\u4E86\u5F80\u65E5", "\u7684\u5B81\u9759\uFF0C\u60C5\u6021\u770B\u7740\u54E5\u54E5\u9762", "\u76EE\u5168\u975E\u7684\u5C38\u4F53\uFF0C\u59CB\u7EC8\u6CA1\u6709", "\u660E\u767D\u4E3A\u4EC0\u4E48\u4F1A\u53D1\u751F\u8FD9\u6837\u7684", "\u4E8B\u60C5\u3002\u5979\u51B3\u5B9A\u5148\u56DE\u738B\u57CE\uFF0C", "\u628A\u8FD9\u4E9B\u4E8B\u60C5\u544A\u8BC9\u65E0\u6781......"
                        });
                        break;

                    case 1: // '\001'
                        endingText = (new String[] {
                            "", "      \u611F\u8C22\u60A8\u5BF9\u661F\u8FB0\u8F6F\u4EF6\u7684", "\u652F\u6301\uFF0C\u795E\u96D5\u7CFB\u5217\u5C06\u9646\u7EED\u63A8", "\u51FA\uFF0C\u7CBE\u5F69\u4E0D\u5BB9\u9519\u8FC7\uFF0C\u656C\u8BF7", "\u671F\u5F85.....", "", 
                            "   \u66F4\u591A\u7CBE\u5F69\u6E38\u620F\u8BF7\u8BBF\u95EE", "     www.studio.example"
                        });
                        break;
                    }
                    int ly = 20;
                    int bx = 0;
                    for(int j = 0; j < endingText.length; j++)
                    {
                        drawOutlinedText(graphics, endingText[j], 25, ly, 0xffffff, 0x666666);
                        ly += 17;
                    }

                    drawSideLabels(graphics, "", null);
                }
                return;

            // Splash order: each logo shows for barWidths[mapLevel] + 1 frames, because the frame
            // counter is compared before it is incremented. After the last logo, the images are
            // dropped and state 6 is entered.
            case 0: // '\0'
                // logo splash: each image stays for its own number of frames
                if(mapLevel >= logoImages.length)
                {
                    logoImages = null;
                    enterState((byte)6);
                    return;
                }
                // Every logo but the last is shown on white; the last is shown on black.
                graphics.setColor(mapLevel != logoImages.length - 1 ? 0xffffff : 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int ix = (screenWidth - logoImages[mapLevel].getWidth()) / 2;
                int iy = (screenHeight - logoImages[mapLevel].getHeight()) / 2;
                graphics.drawImage(logoImages[mapLevel], ix, iy, 0);
                if(splashFrame >= barWidths[mapLevel])
                {
                    mapLevel++;
                    splashFrame = 0;
                } else
                {
                    splashFrame++;
                }
                return;

            default:
                return;
            }
        }
        catch(Exception exception)
        {
            Main.logError(exception);
            exception.printStackTrace();
        }
    }

    private void stopScripts()
    {
        // Scripts are stopped only from state 2. In any other state this call does nothing.
        if(cursorMode == 2)
        {
            inDialog = true;
            try
            {
                if(effectA != null)
                    effectA.stop2();
                if(closingScript != null)
                    closingScript.stop2();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    private void initLayout(byte layout)
    {
        switch(layout)
        {
        case 0: // '\0'
            // For a 176 by 208 screen, this places the animation at (144, 41).
            animX = (screenWidth / 2 + 88) - 32;
            animY = screenHeight / 2 - 35 + 49 - 77;
            menuX = screenWidth / 2;
            break;

        case 1: // '\001'
            heroSprite.setSequence(0);
            heroSprite.repeatsLeft = 1;
            menuX = screenWidth / 2;
            menuY = screenHeight / 2 + 5;
            break;

        case 2: // '\002'
            animX = screenWidth / 2;
            animY = 0;
            // In this layout, menuX is derived from the screen height.
            menuX = screenHeight / 2 - 50;
            break;
        }
        layoutReady = true;
        needsRedraw = true;
        animPhase = layout;
        // Every layout marks itself ready, asks for a redraw and starts a fade.
        initFade(true);
    }

    /**
     * Builds an image from a full data resource with a patch resource written over part of it. Any
     * failure while reading or decoding is only printed, and the method returns null, so callers
     * must handle a null image.
     */
    public final Image loadSplitImage(String dataPath, String patchPath)
    {
        try
        {
            Object obj = null;
            int i = 0;
            int j = 0;
            int k = 0;
            // patch file: full image length, patch offset, patch length, then the patch bytes
            DataInputStream patchStream = new DataInputStream(getClass().getResourceAsStream(patchPath));
            j = patchStream.readInt();
            i = patchStream.readInt();
            k = patchStream.readInt();
            byte patch[] = new byte[k];
            patchStream.read(patch);
            patchStream.close();
            DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream(dataPath));
            Object obj1 = null;
            byte imageData[] = new byte[j];
            imageStream.read(imageData);
            imageStream.close();
            // Overwrites bytes [offset, offset + length) of the image data with the patch. For
            // example, offset 10 and length 4 replace bytes 10 to 13. Offset plus length must not
            // exceed the full length, or the copy throws and the method returns null.
            for(int index = i; index < i + k; index++)
                imageData[index] = patch[index - i];

            return Image.createImage(imageData, 0, j);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    private void tryEncounter()
    {
        // Turns the acting unit toward its target before either branch, so a skill or an attack
        // both use the new facing.
        selectedUnit2.facing = Battlefield.directionBetween((byte)selectedUnit2.col, (byte)selectedUnit2.row, (byte)currentTarget.col, (byte)currentTarget.row);
        Random random = new Random(System.currentTimeMillis());
        // A unit with a skill uses it on about half of its turns. That path is deferred through
        // actionPending and a fade, while the other attacks at once. Both paths leave state 8.
        if(Math.abs(random.nextInt()) % 2 == 0 && selectedUnit2.hasSkill)
        {
            actionPending = true;
            needsRedraw = true;
            initFade(true);
        } else
        {
            selectedUnit2.attack(false, currentTarget, (byte)getDamage(selectedUnit2, currentTarget));
        }
        state = 8;
    }

    private void selectTarget(Unit unit)
        throws Exception
    {
        unit.setHighlighted(false);
        unit.resetFrame();
        // State 19 is used when the target belongs to the player side, and state 20 otherwise.
        state = battlefield.playerUnits.contains(unit) ? (byte)19 : 20;
        currentTarget = unit;
        animFrame = 0;
    }

    private void markUnitDone(Unit unit)
    {
        phase = 6;
        eventScript.play(5, 1);
        unit.actionCount++;
    }

    /**
     * Result codes: 1 or 2 come from the first other unit that findAttackApproach rates that way,
     * and 2 also sets autoAdvance. Otherwise the result is 3 when some target can be attacked, and
     * -1 when none can or on an exception.
     */
    private byte evaluateMoves(Unit unit, Vector vector)
    {
        try
        {
            battlefield.computeRange((byte)unit.col, (byte)unit.row, false);
            // The result for the locked target is not used; only the call's effects remain.
            findAttackApproach(unit, unit.lockedTarget);
            for(int i = 0; i < vector.size(); i++)
            {
                Unit other;
                if((other = (Unit)vector.elementAt(i)) != unit)
                {
                    byte result = findAttackApproach(unit, other);
                    // bonusUnit is left holding the last unit examined, even when no result was
                    // returned for it.
                    bonusUnit = other;
                    switch(result)
                    {
                    case 1: // '\001'
                        return 1;

                    case 2: // '\002'
                        autoAdvance = true;
                        return 2;
                    }
                }
            }

            autoAdvance = false;
            return hasAttackableTarget(unit, vector) ? (byte)3 : -1;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return -1;
    }

    private void resetFadeAmount()
    {
        autoTurnDelay = 40;
    }

    /**
     * Draws top and bottom black bars of barHeight that grow in by 12 pixels per call from the
     * inset held in autoTurnDelay. It returns true once the bars are complete. After
     * resetFadeAmount (inset 40) with height 40, the bars are 0, 12, 24 and 36 pixels tall, and
     * then full on the fifth call. Passing reset draws full bars at once.
     */
    private boolean drawBlackBars(Graphics graphics, int barHeight, boolean reset)
    {
        battlefield.overlayActive = true;
        int i = barHeight;
        int j = screenHeight - i;
        if(reset)
            autoTurnDelay = 0;
        graphics.setColor(0);
        // While the inset exceeds barHeight, the height is negative, and nothing is drawn.
        graphics.fillRect(0, 0, screenWidth, i - autoTurnDelay);
        graphics.fillRect(0, j + autoTurnDelay, screenWidth, i - autoTurnDelay);
        if(autoTurnDelay > 0)
        {
            autoTurnDelay -= 12;
            return false;
        } else
        {
            autoTurnDelay = 0;
            return true;
        }
    }

    public final void run()
    {
        // One frame per pass. The monitor on this object is held through the repaint request, the
        // loading step and the sleep of frameDelay2 milliseconds. Exceptions are printed, and the
        // loop keeps running until playerTurn is false.
        while(playerTurn) 
            synchronized(this)
            {
                try
                {
                    repaint();
                    switch(cursorMode)
                    {
                    // While loading, settings are read again on every frame.
                    case 1: // '\001'
                        loadSettings();
                        break;
                    }
                    Thread.sleep(frameDelay2);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
    }

    private void saveProgress()
    {
        try
        {
            Cipher store = new Cipher();
            store.open("rms");
            // The record flag and the chapter number are written under fixed keys. Each player
            // unit then saves its own state after the store is closed.
            store.put("record", "0");
            canMove = true;
            store.put("plan", chapter + "");
            store.close();
            if(battlefield != null)
            {
                for(int i = 0; i < battlefield.playerUnits.size(); i++)
                {
                    Unit unit = (Unit)battlefield.playerUnits.elementAt(i);
                    unit.saveState();
                }

            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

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
     * Walks from the centre cell of a size-by-size area to cell number i, counted row by row.
     * Coordinates are 1-based inside a one-cell border, so the row stride into attackCells is size
     * + 2. For example, size 5 and i = 7 give start (3,3) and goal col 3, row 2, and the goal
     * index is 2 * 7 + 3 = 17.
     */
    private Vector findPath(int i, byte size)
    {
        Vector visited = new Vector();
        Vector path = new Vector();
        byte width = size;
        byte startCol = (byte)(size / 2 + 1);
        byte startRow = (byte)(width / 2 + 1);
        byte goalCol = (byte)(i % width + 1);
        byte goalRow = (byte)(i / width + 1);
        width = (byte)(size + 2);
        path.addElement(attackCells[startRow * width + startCol]);
        // Visited cells are keyed by the column and row joined as text.
        visited.addElement(startCol + "" + startRow);
        byte col = startCol;
        byte row = startRow;
        byte goal[] = attackCells[goalRow * width + goalCol];
        byte step[];
        while((step = chooseBestStep(col, row, goalCol, goalRow, width, visited)) != null) 
        {
            path.addElement(new byte[] {
                step[0], step[1]
            });
            visited.addElement(step[2] + "" + step[3]);
            col = step[2];
            row = step[3];
            // Stops as soon as a step's first two bytes match the goal cell's. The start cell is
            // removed first, so the returned path holds only the moves after it.
            if(step[0] == goal[0] && step[1] == goal[1])
            {
                path.removeElementAt(0);
                return path;
            }
        }
        // Returns null when chooseBestStep runs out of steps before the goal is reached.
        return null;
    }

    /**
     * Tries once with firstMove set, and if that finds nothing, tries again with firstTurn also
     * set. Neither flag is cleared here, so both stay set after the call.
     */
    private Vector findRoute(int i, byte size)
    {
        Vector vector = null;
        firstMove = true;
        if((vector = findPath(i, size)) == null)
        {
            firstTurn = true;
            vector = findPath(i, size);
        }
        return vector;
    }

    private boolean placeTrap()
    {
        // The cursor must be on a cell listed in blockMap. Occupied cells and cells that already
        // hold a trap are refused with a message. A successful placement costs 10 MP and moves on
        // to the next target.
        if(indexOfCell(blockMap, (byte)cursorX, (byte)cursorY) < 0)
            return false;
        if(battlefield.isOccupied(cursorX, cursorY, true, false))
        {
            showMessage("\u4E0D\u80FD\u8BBE\u7F6E!");
            return false;
        }
        if(battlefield.traps[cursorX][cursorY] == 0)
        {
            battlefield.traps[cursorX][cursorY] = selectedUnit2.trapType;
            showMessage("\u9677\u9631\u8BBE\u7F6E\u6210\u529F!");
            selectedUnit2.mp -= 10;
            activateNextTarget();
            return true;
        } else
        {
            showMessage("\u4E0D\u80FD\u8BBE\u7F6E!");
            return false;
        }
    }

    private void enterBattleMode(boolean progress, byte type)
    {
        battleType = type;
        cursorMode = 8;
        hasProgress = progress;
        selectedIndex = 0;
        // Opening the panel always starts from the first entry and clears the lose counter.
        loseCounter = 0;
    }

    private void resetTurn(byte newState)
    {
        nextState = 24;
        state = newState;
        targetUnit = null;
    }

    public final void showNotify()
    {
    }

    private void startGame()
    {
        cursorMode = 2;
        battlePhase = 0;
        bannerStep = 0;
        enterBattleState((byte)17);
    }

    private void startBattle()
    {
        cursorMode = 2;
        phase = 4;
        resetFadeAmount();
        battleStarted = true;
        effectA.play(0, -1);
        try
        {
            // Command errors are printed and do not stop the battle from starting.
            processCommands();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void showEnding()
    {
        dialogOpen = false;
        cursorMode = 4;
        initFade(false);
        // The closing script plays only when showing the chapter 0 text.
        if(chapter == 0)
            closingScript.play(0, -1);
    }
}
