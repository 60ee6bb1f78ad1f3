/*
 * Runs one game screen's per-tick logic and drawing. paintScene draws whatever the state byte
 * selects, layering the scene, units, a tile layer, the HUD and overlays. The update methods step
 * a shared phase counter through cutscene, walk, setup and return sequences, then hand control
 * back to the canvas. Updaters and painters share fields such as phase, cursorY and barLeft, and
 * scrollX offsets every decorative background sprite. Several paint helpers also change the fields
 * they read, so each paint call is one animation step as well as a draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    public GameCanvas canvas;
    /**
     * Chooses the paintScene branch. Value 5 redraws the screen for lastState and then puts the
     * menu on top.
     */
    public byte state = 1;
    // set to skip drawing exactly one frame
    private boolean active = false;
    /**
     * Only the low bits are read here: bit 0 alternates frames in paintBushes and paintFlags, and
     * bits 0-1 step paintTrees through four frames.
     */
    public int blinkCounter = 0;
    public byte mode = 0;
    public byte subMode = 0;
    private Image bgImage;
    private Image playerHeadImage;
    private Image comboRewardImage;
    private Image itemImage;
    private Image digitImage;
    private Image comboCountImage;
    /**
     * Horizontal camera offset. World x minus this value gives screen x for every decorative
     * sprite, and it is also passed to drawScene.
     */
    public int scrollX = 0;
    /**
     * Subtracted from the y of every sprite drawn by drawSprite, drawSprites and drawSigns, so a
     * larger value draws them all higher.
     */
    public int killCount = 0;
    private int layerIndex = 2;
    private short[][] backgroundLayer;
    private short[][] altLayer;
    private short[][] caseLayer;
    private short[][] cellLayer;
    private short[][] foreLayer;
    private short[][] collisionLayer;
    private byte pendingState2 = 0;
    private int count = 0;
    private int tickOffset = 0;
    short[][] enemyOffsets = new short[9][];
    private short[][] collisionMap;
    /**
     * Eight slots. startSetup dereferences slots 1 to 7 unconditionally, so those must be filled
     * before it runs.
     */
    public Sprite[] actors = new Sprite[8];
    public BattleActor hero;
    private int spawnDelay = 0;
    private int bossPhase = 0;
    /**
     * Start positions for paintTitle's slide-in. Per its drawImage calls, targetY serves as an x
     * coordinate and homeX as a y, and groundY/edgeY and endX/targetX are the right-edge x and the
     * y of the two numbers.
     */
    private int offsetX = -63;
    private int offsetY = 59;
    private int startX = -48;
    private int startY = 100;
    private int endX = 192;
    private int targetX = 100;
    private int targetY = -48;
    private int homeX = 122;
    private int groundY = 208;
    private int edgeY = 124;
    /**
     * Source rectangle {x, y, w, h} in bgImage of the tile that drawSigns stacks; iconRects lists
     * each sign's world {x, bottom y}.
     */
    private static short[] hudOffsets = { 0, 176, 24, 20 };
    private static short[][] iconRects = { { 448, 80 }, { 1184, 80 }, { 1632, 80 } };
    /**
     * Each {x, y, w, h} frame below goes with a list of world {x, y} anchors in paintHills or
     * paintFlags; the anchor y is the sprite's bottom edge, because the draw helpers subtract the
     * frame height.
     */
    private static short[] buttonRect = { 96, 64, 16, 32 };
    private static short[][] boxRects = { { 48, 112 }, { 112, 112 }, { 1088, 112 }, { 1152, 112 }, { 64, 112 }, { 128, 112 }, { 1104, 112 }, { 1168, 112 } };
    private static short[] hudRect = { 48, 112, 48, 16 };
    private static short[][] hudRects = { { 256, 112 }, { 848, 112 }, { 912, 112 } };
    private static short[] panelRect = { 48, 112, 48, 48 };
    private static short[][] panelRects = { { 192, 112 }, { 224, 112 }, { 208, 80 }, { 864, 112 }, { 896, 112 } };
    private static short[] menuRect = { 0, 112, 48, 16 };
    private static short[][] menuRects = { { 384, 112 }, { 448, 112 }, { 656, 112 }, { 688, 112 }, { 720, 112 } };
    private static short[] titleRect = { 0, 112, 48, 48 };
    private static short[][] titleRects = { { 416, 112 } };
    private static short[] gaugeRect = { 64, 64, 24, 48 };
    private static short[][] gaugeRects = { { 272, 220 }, { 528, 220 }, { 768, 220 }, { 1296, 220 } };
    private static short[] barRect = { 96, 128, 16, 16 };
    private static short[][] barRects = { { 274, 198 }, { 530, 198 }, { 770, 198 }, { 1298, 198 } };
    /**
     * Four 10x10 animation frames for paintTrees. The six labelRects anchors line up one to one
     * with the six flagTable entries, which pick forward or reversed frame order.
     */
    private static short[][] digitRects = { { 88, 96, 10, 10 }, { 98, 96, 10, 10 }, { 108, 96, 10, 10 }, { 118, 96, 10, 10 } };
    private static short[][] labelRects = { { 33, 189 }, { 289, 189 }, { 337, 189 }, { 689, 189 }, { 993, 189 }, { 1041, 189 } };
    /**
     * Two frames that paintBushes alternates at every markerRects anchor.
     */
    private static short[][] boxRectsB = { { 48, 160, 32, 16 }, { 80, 160, 32, 16 } };
    private static short[][] markerRects = { { 112, 48 }, { 256, 48 }, { 288, 48 } };
    private static byte[] flagTable = { 0, 0, 1, 0, 0, 1 };
    /**
     * Kept between calls, so paintHedge's shape choice goes on from the previous hedge. With four
     * hedges per frame it runs 0,1,2,0 and then 1,2,0,1, so the pattern shifts by one each frame.
     */
    private byte direction = 0;
    private int cursorY;
    private int groundLine = 208;
    private int phase = 0;
    private int attackState;
    private int bossPhase2;
    private int barLeft = 0;
    private int barY = 0;
    private int centerX = 146;
    /**
     * Seventy rows. Cutscene phase 1 moves column 0 of each row right by a random step and waits
     * until every row has passed the canvas width.
     */
    private int[][] gridLines = new int[70][2];
    private int[][] borderLines = new int[2][2];
    private int labelY = 0;
    private int slideX = 0;
    private int hitCount = 0;
    private int introX = 0;
    private int introY = 0;
    private int panelHeight = 0;
    private int countdown;
    private boolean isReady;
    int randomPhase;
    private int backY;
    private int cameraX;
    private int cursorX2;
    private int bossHealth;
    private String[] labels;
    private int scrollDelta;
    private int selectedIndex2;
    private String[] optionLabels;
    public byte lastState;
    private int pendingState;
    private boolean isConfirm;
    private int confirmIndex;
    private final int[] offsetC;
    private int moveTimer;
    private int hoveredSlot;

    /**
     * dialogueFlags[count] picks the sequence. {true, true} scrolls text, then slides the box,
     * walks the hero in, holds a bar and reveals the head image. {false, true} drops the box in
     * and scrolls text. {false, false} runs the wipe countdown, then the grid lines, then paged
     * text. {true, false} only runs swayStep. Every stage ends its tick with a return after
     * raising phase.
     */
    private void updateCutscene() {

        // Runs every tick before any branch, whichever sequence is active.
        swayStep(pendingState2);

        if (DialogueData.dialogueFlags[count][0]) {
            if (DialogueData.dialogueFlags[count][1]) {
                if (phase == 0) {
                    if (GameCanvas.isJustPressed(2048)) {
                        phase++;
                        // phase 1 starts its slide from mid-screen.
                        cursorY = canvas.height >> 1;
                        return;
                    }
                    groundLine--;
                    // Shift binds looser than minus, so the right side is
                    // -scrollDelta*(fontHeight+3) + (height-80)/2. With height 208, fontHeight 12
                    // and scrollDelta 5 that is -75+64 = -11, reached once the last of five 15-px
                    // lines has passed the box top.
                    if (groundLine < -scrollDelta * (GameCanvas.fontHeight + 3) + (canvas.height - 80 >> 1)) {
                        phase++;
                        cursorY = canvas.height >> 1;
                        return;
                    }
                } else if (phase == 1) {
                    // Slides up 10 px a tick and clamps to (height-80)/2, the same box top used by
                    // the scroll limit.
                    cursorY -= 10;
                    if (cursorY < (canvas.height - 80) / 2) {
                        cursorY = (canvas.height - 80) / 2;
                        phase++;
                        // Puts the hero at (-15, 140) for phase 2, which walks it to (88, 140) and
                        // advances once stepTowards returns true.
                        hero.setPosition(-15, 140);
                        hero.resetMoveTimer();
                        return;
                    }
                } else if (phase == 2) {
                    if (hero.stepTowards(-15, 140, 88, 140)) {
                        phase++;
                        // The bar enters from x -80 and stops at (width>>1)-40, which centres an
                        // 80-px-wide bar. For width 176 the stop is 48, reached after 13 steps
                        // (-80+130 = 50, clamped to 48).
                        barLeft = -80;
                        barY = (canvas.height - 80 >> 1) - 5;
                        return;
                    }
                } else if (phase == 3) {
                    barLeft += 10;
                    if (barLeft >= (canvas.width >> 1) - 40) {
                        barLeft = (canvas.width >> 1) - 40;
                        phase++;
                        return;
                    }
                } else if (phase >= 4 && phase <= 10) {
                    phase++;
                    return;
                } else if (phase == 11) {
                    barLeft += 10;
                    if (barLeft >= canvas.width) {
                        phase++;
                        return;
                    }
                } else if (phase == 12) {
                    cursorY -= 10;
                    if (cursorY <= 0) {
                        phase++;
                        // bossPhase2 is reset here and then grows 2 px a tick in phase 13 until it
                        // exceeds the head image height plus 3.
                        attackState = 5;
                        bossPhase2 = 0;
                        return;
                    }
                } else if (phase == 13) {
                    bossPhase2 += 2;
                    if (bossPhase2 > playerHeadImage.getHeight() + 3) {
                        phase++;
                        return;
                    }
                }
            }
        } else if (!DialogueData.dialogueFlags[count][0]) {
            if (DialogueData.dialogueFlags[count][1]) {
                // Skips the sequence: active makes paintScene drop the next frame, so the
                // unfinished cutscene frame is not drawn after the state change.
                if (GameCanvas.isJustPressed(2048)) {
                    count++;
                    active = true;
                    setState((byte) 0);
                    return;
                }
                if (phase == 0) {
                    // Grows past the box position to half height, then phase 1 pulls it back up to
                    // (height-80)/2, which gives an overshoot-and-settle drop.
                    cursorY += 10;
                    if (cursorY >= canvas.height >> 1) {
                        phase++;
                        return;
                    }
                } else if (phase == 1) {
                    cursorY -= 10;
                    if (cursorY <= canvas.height - 80 >> 1) {
                        cursorY = canvas.height - 80 >> 1;
                        phase++;
                        return;
                    }
                } else if (phase == 2) {
                    groundLine--;
                    if (groundLine < -scrollDelta * (GameCanvas.fontHeight + 3) + (canvas.height - 80 >> 1)) {
                        count++;
                        setState((byte) 0);
                        return;
                    }
                }
            } else if (!DialogueData.dialogueFlags[count][1]) {
                // While isReady is set, paintMain draws the wipe. The countdown takes 16 ticks,
                // then randomPhase is picked from 0 to 2 as the remainder of a non-negative draw
                // modulo 3.
                if (isReady) {
                    if (countdown < 16) {
                        countdown++;
                        return;
                    }
                    isReady = false;
                    countdown = 16;
                    randomPhase = ResourceLoader.nextPositiveInt() % 3;
                    return;
                }
                if (GameCanvas.isJustPressed(2048)) {
                    count++;
                    buildDrawQueue();
                    setState((byte) 0);
                    // Mode 0, sub-mode 0 also resets the confirm fields (moveTimer, hoveredSlot,
                    // confirmIndex) as the cutscene ends.
                    if (mode == 0 && subMode == 0) {
                        isConfirm = true;
                        moveTimer = 0;
                        hoveredSlot = -1;
                        confirmIndex = 0;
                        return;
                    }
                    if (mode != 1 && subMode == 5) {
                        return;
                    }
                } else {
                    if (phase == 1) {
                        for (int i = 0; i < gridLines.length; i++) {
                            // Each line moves 10 to 24 px per tick (remainder 0-14 plus 10), so
                            // lines reach the edge at different times.
                            gridLines[i][0] += (ResourceLoader.nextPositiveInt() % 15) + 10;
                        }
                        for (int i = 0; i < borderLines.length; i++) {
                            borderLines[i][0] += (ResourceLoader.nextPositiveInt() % 15) + 10;
                        }
                        int allBelow = 1;
                        // Only gridLines is checked: phase 2 begins when every grid line x is at
                        // least canvas width, whatever borderLines hold.
                        for (int idx = 0; idx < gridLines.length; idx++) {
                            if (gridLines[idx][0] < canvas.width) {
                                allBelow = 0;
                                break;
                            }
                        }
                        if (allBelow == 1) {
                            phase++;
                        }
                        return;
                    }
                    if (phase == 3) {
                        if (GameCanvas.isJustPressed(65536) || GameCanvas.isJustPressed(32)) {
                            // Each confirm press moves the text 51 px left. rows is
                            // labels.length/3 rounded up, and the page ends when centerX reaches
                            // 146-51*rows. With 7 labels, rows is 3 and the limit is -7, so three
                            // presses leave 146-153 = -7 and end the page.
                            centerX -= 51;
                            int length = labels.length;
                            int rows = length / 3;
                            int rem;
                            if ((rem = length % 3) > 0) {
                                rows++;
                            }
                            if (centerX <= 146 - 51 * rows) {
                                // scrollDelta counts the pages left. At zero the cutscene
                                // finishes, and otherwise the next dialogue line is loaded.
                                scrollDelta--;
                                if (scrollDelta <= 0) {
                                    count++;
                                    buildDrawQueue();
                                    setState((byte) 0);
                                    // Clears input so the press that ended the cutscene is not
                                    // read again by the next state.
                                    GameCanvas.resetInput();
                                    if (mode == 0 && subMode == 0) {
                                        isConfirm = true;
                                        moveTimer = 0;
                                        hoveredSlot = -1;
                                        confirmIndex = 0;
                                        return;
                                    }
                                    if (mode != 1 && subMode == 5) {
                                        return;
                                    }
                                } else {
                                    tickOffset++;
                                    String line = DialogueData.dialogueLines[tickOffset];
                                    // The first character must be a digit, or parseInt throws
                                    // NumberFormatException. The rest is wrapped to four times the
                                    // width of that wide glyph, and centerX is reset for the new
                                    // page.
                                    selectedIndex2 = Integer.parseInt(line.substring(0, 1));
                                    labels = wrapText(line.substring(1), GameCanvas.font.charWidth('\u662f') << 2);
                                    centerX = 146;
                                    // These are reference comparisons. A trigger fires when the
                                    // current entry is the same String object as slot 29 or slot
                                    // 67 of dialogueLines.
                                    if (selectedIndex2 == 2 && line == DialogueData.dialogueLines[29]) {
                                        setPendingState((byte) 3);
                                    }
                                    if (selectedIndex2 == 4 && line == DialogueData.dialogueLines[67]) {
                                        canvas.playSound(5, -1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Menu over optionLabels. One key restores lastState unless it is -1, two key pairs move
     * pendingState with wrap-around, and the confirm keys act on pendingState 0 to 3. The draw
     * queue is rebuilt every tick first.
     */
    private void handleInput2() {
        buildDrawQueue();
        if (GameCanvas.isJustPressed(262144)) {
            if (lastState != -1) {
                state = lastState;
            }
            return;
        }
        // Moving up from 0 wraps to the last option, for example 3 with four labels, and moving
        // down past the last wraps to 0.
        if (!GameCanvas.isJustPressed(4) && !GameCanvas.isJustPressed(16384)) {
            if (!GameCanvas.isJustPressed(256) && !GameCanvas.isJustPressed(32768)) {
                if (GameCanvas.isJustPressed(32) || GameCanvas.isJustPressed(65536) || GameCanvas.isJustPressed(131072)) {
                    // Copies the field before the switch, so case 0 resumes with the value held at
                    // confirm time.
                    byte lastState = this.lastState;
                    switch (pendingState) {
                        case 0:
                            // Resumes the paused state and clears input and selectHeld so the
                            // confirm press does not leak into gameplay.
                            state = lastState;
                            GameCanvas.resetInput();
                            GameCanvas.selectHeld = false;
                            break;
                        case 1:
                            canvas.menuCursor = 0;
                            canvas.setState((byte) 8);
                            canvas.setConfirmChoice((byte) 1);
                            break;
                        case 2:
                            canvas.menuCursor = 0;
                            enterMode(mode);
                            canvas.setState((byte) 4);
                            canvas.phase = 1;
                            canvas.setMenuPhase(0);
                            canvas.setConfirmChoice((byte) 1);
                            break;
                        case 3:
                            enterMode(mode);
                            canvas.menuIndex = 1;
                            canvas.setState((byte) 4);
                            canvas.phase = 3;
                            canvas.setMenuPhase(0);
                            canvas.playSound(4, 1);
                            break;
                    }
                }
            } else {
                pendingState++;
                if (pendingState > optionLabels.length - 1) {
                    pendingState = 0;
                }
            }
        } else {
            pendingState--;
            if (pendingState < 0) {
                pendingState = optionLabels.length - 1;
            }
        }
    }

    /**
     * Acts only in phase 1. Both key paths raise mode, keep hero.progress in bossHealth, enable
     * actors 1 to 7 and switch to state 6. Only the first path writes the save slot.
     */
    private void startSetup() {
        if (phase == 1) {
            int progress = hero.progress;
            if (GameCanvas.isJustPressed(131072) || GameCanvas.isJustPressed(65536)) {
                mode++;
                bossHealth = progress;
                writeSaveSlot("mythSetup", mode, progress, ResourceLoader.longFlag, false);
                // Starts at 1, so slot 0's enabled flag is left as it was.
                for (int i = 1; i < actors.length; i++) {
                    actors[i].enabled = true;
                }
                setState((byte) 6);
                return;
            }
            if (GameCanvas.isJustPressed(262144)) {
                mode++;
                bossHealth = progress;
                for (int i = 1; i < actors.length; i++) {
                    actors[i].enabled = true;
                }
                setState((byte) 6);
            }
        }
    }

    /**
     * Phase 0 lowers backY 20 px a tick to 104, which takes six ticks from 0 (120 clamped). Phase
     * 1 waits for a key, phase 2 moves cursorY to half height, and phase 3 hands over to the
     * canvas. A held key skips phase 0 early.
     */
    private void updateWalk() {
        buildDrawQueue();
        if (phase == 0) {
            if (canvas.isHeld(32) || canvas.isHeld(65536)) {
                phase++;
                return;
            }
            backY += 20;
            if (backY >= 104) {
                backY = 104;
                phase++;
            }
        } else if (phase == 1) {
            if (canvas.isHeld(32) || canvas.isHeld(65536)) phase++;
        } else if (phase == 2) {
            cursorY += 10;
            if (cursorY >= canvas.height / 2) {
                cursorY = canvas.height / 2;
                phase++;
            }
        } else if (phase == 3) {
            // phase is not raised here, so these canvas calls run again on every tick that still
            // reaches this method.
            canvas.setState((byte) 4);
            canvas.menuIndex = 0;
            canvas.gameStarted = false;
            canvas.phase = 3;
            canvas.setMenuPhase(0);
            enterMode(mode);
            canvas.stopCurrentPlayer();
            canvas.playSound(4, 1);
        }
    }

    /**
     * Phase 0 is a timer, phase 1 scrolls the text up 2 px a tick, and phase 3 waits for
     * selectHeld before saving and returning to the canvas menu. Phase 2 has no branch here.
     */
    private void updateReturn() {
        if (phase == 0) {
            // counts up until the value wraps around to -134217728
            panelHeight += 134217728;
            // Starting from 0, the value passes Integer.MIN_VALUE after 16 additions and reaches
            // -2^27 after 31, so phase 0 lasts 31 ticks.
            if (panelHeight == -134217728) {
                panelHeight = 0;
                phase = 1;
            }
        } else if (phase == 1) {
            labelY -= 2;
            // Ends when the text block of scrollDelta lines, each fontHeight+3 px, has scrolled
            // fully past its start. It then seeds the fields for the next phase.
            if (labelY <= -(GameCanvas.fontHeight + 3) * scrollDelta) {
                phase++;
                slideX = 40;
                hitCount = 149;
                introX = -100;
                introY = 26;
            }
        } else if (phase == 3 && GameCanvas.selectHeld) {
            GameCanvas.selectHeld = false;
            canvas.menuIndex = 0;
            canvas.setState((byte) 4);
            canvas.menuIndex = 0;
            canvas.phase = 3;
            canvas.setMenuPhase(0);
            canvas.gameStarted = false;
            // Saves with the last flag true, unlike the false write in startSetup.
            writeSaveSlot("mythSetup", mode, hero.progress, ResourceLoader.longFlag, true);
            enterMode(mode);
            canvas.stopCurrentPlayer();
            canvas.playSound(4, 1);
        }
    }

    private void resetStage() {
        advanceLoadState(mode);
    }

    public final void paintScene(Graphics graphics) {
        if (active) {
            active = false;
            return;
        }
        // Each case draws back to front: scene first, then units, the tile layer, the HUD, and
        // overlays last.
        switch (state) {
            case 0:
                paintMain(graphics);
                return;
            case 1:
                drawScene(graphics, mode, subMode, scrollX);
                paintIntro(graphics);
                return;
            case 2:
                drawScene(graphics, mode, subMode, scrollX);
                drawLoadScreen(graphics);
                return;
            case 3:
                drawScene(graphics, mode, subMode, scrollX);
                drawStage(graphics);
                return;
            case 4:
                drawScene(graphics, mode, subMode, scrollX);
                drawUnits(graphics);
                paintBackground(graphics);
                drawHud(graphics);
                drawPhaseBackground(graphics);
                return;
            case 5:
                // Redraws whichever screen was paused so the menu appears on top of it. A
                // lastState outside 0, 1, 3, 4 and 7 gives the menu over nothing.
                if (lastState == 0) {
                    paintMain(graphics);
                } else if (lastState == 1) {
                    drawScene(graphics, mode, subMode, scrollX);
                    paintIntro(graphics);
                } else if (lastState == 7) {
                    drawScene(graphics, mode, subMode, scrollX);
                    drawUnits(graphics);
                    paintBackground(graphics);
                    drawHud(graphics);
                    paintTitle(graphics);
                } else if (lastState == 4) {
                    drawScene(graphics, mode, subMode, scrollX);
                    drawUnits(graphics);
                    paintBackground(graphics);
                    drawHud(graphics);
                    drawPhaseBackground(graphics);
                } else if (lastState == 3) {
                    drawScene(graphics, mode, subMode, scrollX);
                    drawStage(graphics);
                }
                drawMenu(graphics);
                return;
            case 6:
                drawProgress(graphics);
                return;
            case 7:
                drawScene(graphics, mode, subMode, scrollX);
                drawUnits(graphics);
                paintBackground(graphics);
                drawHud(graphics);
                paintTitle(graphics);
                drawIcon(graphics, 4, canvas.height - 9);
                break;
            default:
                break;
        }
    }

    /**
     * Draws three images and two numbers, then moves them one phase step. Phase 0 slides itemImage
     * from -63 to 58 in 7 ticks. Phase 1 moves the x values targetY and startX from -48 to 44 in 5
     * ticks. Phase 2 pulls the numbers' right edges from 208 and 192 in to 132 in 4 ticks. After
     * phase 3, nothing moves.
     */
    private void paintTitle(Graphics graphics) {
        graphics.setClip(0, 0, canvas.width, canvas.height);
        graphics.drawImage(itemImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(comboRewardImage, targetY, homeX, Graphics.TOP | Graphics.LEFT);
        drawNumber(graphics, digitImage, spawnDelay, groundY, edgeY, 0);
        graphics.setClip(0, 0, canvas.width, canvas.height);
        graphics.drawImage(comboCountImage, startX, startY, Graphics.TOP | Graphics.LEFT);
        drawNumber(graphics, digitImage, bossPhase, endX, targetX, 0);
        if (phase == 0) {
            offsetX += 20;
            if (offsetX > 58) {
                offsetX = 58;
                phase++;
            }
        } else if (phase == 1) {
            targetY += 20;
            startX += 20;
            if (targetY > 44) {
                targetY = 44;
                startX = 44;
                phase++;
            }
        } else if (phase == 2) {
            groundY -= 20;
            endX -= 20;
            if (groundY < 132) {
                groundY = 132;
                // Both numbers end right-aligned at x 132, one above the other.
                endX = 132;
                phase++;
            }
        }
    }

    // draws the digits right-aligned, ending at x
    private void drawNumber(Graphics graphics, Image image, int value, int x, int y, int pad) {
        // With pad 1, single digits get a leading zero, so 7 gives "07". A negative value would
        // put '-' into parseInt and throw NumberFormatException.
        String prefix = "";
        if (value < 10 && pad == 1) {
            prefix = "0";
        }

        char[] chars = (prefix + String.valueOf(value)).toCharArray();
        int index = 0;
        for (int i = chars.length - 1; i > -1; i--) {
            // Digit d is taken from source x 8*d of an 8-px-wide strip. Character i goes to
            // x-8*(len-i), so for "07" the '7' is at x-8 and the '0' at x-16.
            ResourceLoader.drawTransformed(graphics, image, 8 * Integer.parseInt(String.valueOf(chars[i])), 0, 8, 8, x - (8 * (chars.length - i)), y, ResourceLoader.transformNone);
        }

    }

    private void paintMain(Graphics graphics) {
        drawScene(graphics, mode, subMode, scrollX);
        drawUnits(graphics);
        paintBackground(graphics);
        drawHud(graphics);
        drawIcon(graphics, 4, canvas.height - 9);
        // The wipe is drawn last so it covers the whole main screen while the countdown runs.
        if (isReady) {
            drawWipe(graphics);
        }
    }

    private void paintBackground(Graphics graphics) {

        // The tile layer goes over the units and under the HUD, shifted by -scrollX like the
        // sprites.
        drawLayer(graphics, collisionLayer, cameraX, cursorX2, -scrollX, 12, 176, canvas.height, false);

        if (mode == 0) {
            // Four 96-px hedges, each 16+32+32+16 wide, sit end to end from world x 0 to 384.
            paintHedge(graphics, 0 - scrollX, canvas.height);
            paintHedge(graphics, 96 - scrollX, canvas.height);
            paintHedge(graphics, 192 - scrollX, canvas.height);
            paintHedge(graphics, 288 - scrollX, canvas.height);
        }

        if (mode == 2) {
            paintFlags(graphics, scrollX);
        }
    }

    private void drawSprite(Graphics graphics, Image image, short[] frame, short[] pos, int scroll) {
        // Culls horizontally: drawn only when the world span pos[0]..pos[0]+w overlaps the visible
        // span scroll..scroll+width. Anchor (448,80) with a 20-px-high frame draws with its top at
        // y 60-killCount.
        if (pos[0] <= scroll + canvas.width && pos[0] + frame[2] >= scroll) {
            ResourceLoader.drawTransformed(graphics, image, frame[0], frame[1], frame[2], frame[3], pos[0] - scroll, pos[1] - frame[3] - killCount, ResourceLoader.transformNone);
        }
    }

    private void drawSprites(Graphics graphics, Image image, short[] frame, short[][] pos, int scroll) {
        for (int i = 0; i < pos.length; i++) {
            if (pos[i][0] <= scroll + canvas.width && pos[i][0] + frame[2] >= scroll) {
                ResourceLoader.drawTransformed(graphics, image, frame[0], frame[1], frame[2], frame[3], pos[i][0] - scroll, pos[i][1] - frame[3] - killCount, ResourceLoader.transformNone);
            }
        }
    }

    // each sign is a column of five tiles stacked upwards
    private void drawSigns(Graphics graphics, int scroll) {
        for (int idx = 0; idx < iconRects.length; idx++) {
            // Culling uses one tile's width. The five tiles are placed 13 px apart although each
            // is hudOffsets[3] px tall, so neighbouring tiles overlap.
            if (iconRects[idx][0] <= scroll + canvas.width && iconRects[idx][0] + hudOffsets[2] >= scroll) {
                int x = iconRects[idx][0] - scroll;
                int y = iconRects[idx][1] - killCount - hudOffsets[3];
                for (int row = 0; row < 5; row++) {
                    ResourceLoader.drawTransformed(graphics, bgImage, hudOffsets[0], hudOffsets[1], hudOffsets[2], hudOffsets[3], x, y, ResourceLoader.transformNone);
                    y -= 13;
                }
            }
        }
    }

    private void paintHills(Graphics graphics, int scroll) {
        // Draw order sets overlap: later groups cover earlier ones where their rectangles meet.
        drawSprites(graphics, bgImage, buttonRect, boxRects, scroll);
        drawSprites(graphics, bgImage, hudRect, hudRects, scroll);
        drawSprites(graphics, bgImage, panelRect, panelRects, scroll);
        drawSprites(graphics, bgImage, menuRect, menuRects, scroll);
        drawSprites(graphics, bgImage, titleRect, titleRects, scroll);
    }

    private void paintBushes(Graphics graphics, int scroll) {
        int variant = blinkCounter & 1;
        drawSprites(graphics, bgImage, boxRectsB[variant], markerRects, scroll);
    }

    private void paintTrees(Graphics graphics, int scroll) {
        // phase4 runs 0 to 3 and mirrored runs 3 to 0. Positions with flagTable 1 use the reversed
        // order, so when blinkCounter is 5 they show frame 2 while the others show frame 1.
        int phase4 = blinkCounter & 3;
        int mirrored = 3 - phase4;
        for (int i = 0; i < labelRects.length; i++) {
            int variant = flagTable[i] == 0 ? phase4 : mirrored;
            drawSprite(graphics, bgImage, digitRects[variant], labelRects[i], scroll);
        }
    }

    private void paintFlags(Graphics graphics, int scroll) {
        paintTrees(graphics, scroll);
        drawSprites(graphics, bgImage, gaugeRect, gaugeRects, scroll);
        int frame;
        // The bar sprites appear only on odd blinkCounter values, so they blink every other step.
        if ((frame = blinkCounter & 1) == 1) {
            drawSprites(graphics, bgImage, barRect, barRects, scroll);
        }
    }

    // cycles through three hedge shapes on successive calls
    private void paintHedge(Graphics graphics, int x, int y) {
        // Shapes 0 and 1 are four pieces, two 16-px caps around a 64-px middle, mirrored with
        // transformFlipX on the right. Shape 2 draws one 48x32 piece and its mirror.
        if (direction == 0) {
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 208, 16, 16, x, y - 16, ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, bgImage, 16, 192, 32, 32, x + 16, y - 32, ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, bgImage, 16, 192, 32, 32, x + 48, y - 32, ResourceLoader.transformFlipX);
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 208, 16, 16, x + 80, y - 16, ResourceLoader.transformFlipX);
        } else if (direction == 1) {
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 240, 16, 16, x, y - 16, ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, bgImage, 16, 224, 32, 32, x + 16, y - 32, ResourceLoader.transformFlipX);
            ResourceLoader.drawTransformed(graphics, bgImage, 16, 224, 32, 32, x + 48, y - 32, ResourceLoader.transformFlipX);
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 240, 16, 16, x + 80, y - 16, ResourceLoader.transformFlipX);
        } else if (direction == 2) {
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 256, 48, 32, x, y - 32, ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 256, 48, 32, x + 48, y - 32, ResourceLoader.transformFlipX);
        }
        direction++;
        if (direction > 2) {
            direction = 0;
        }
    }
}
