/*
 * Runs the per-frame stage logic: update() picks a behaviour from the current row
 * stageLayout[mode][subMode], steps spawns and win or lose checks, and smoothScroll() moves the
 * camera scrollX to match. Column 6 of that row selects the section kind, column 11 marks it
 * cleared, and columns 0 and 1 bound the camera. While mode and subMode are both 0, update() hands
 * the frame to runEntrance(), a scripted sequence that pans the camera, places actors and waits on
 * prompts checked by handleInput(). Every frame in either path calls updateUnits() before
 * buildDrawQueue(), so drawing always sees this frame's moves.
 */
import javax.microedition.lcdui.Image;

public final class Game {
    public GameCanvas canvas;
    public byte mode = 0;
    public byte subMode = 0;
    /**
     * Total scrollable width for each mode, used to clamp scrollX and actor x; for example, in
     * mode 0 the right screen edge may not pass 1408.
     */
    static final int[] frameSizes = { 1408, 2464, 1408, 1408, 1760 };

    public int scrollX = 0;
    /**
     * History of recent absolute camera steps, oldest first, that smoothScroll averages to damp
     * sudden jumps.
     */
    public int[] counters = new int[5];
    private byte pendingState2 = 0;
    public boolean blinking = false;
    /**
     * Row index into spawnTable for the current wave of a kind 0 section, advanced once a wave's
     * entry has started and comboCounter is zero.
     */
    private int comboTimer = 0;
    /**
     * Count of waves finished in a kind 0 section; the section is cleared when it reaches column 9
     * of the stage row.
     */
    private int damageFlash = 0;
    /**
     * Points spent to start kind 0 waves (each costs spawnTable[row][1]); a kind 4 section
     * succeeds once this reaches 30.
     */
    private int budget = 0;
    /**
     * Count of spawns in a kind 4 section; values 14 and 29 trigger scripted moves of actors[1],
     * and spawning stops at 30.
     */
    private int pressCount = 0;
    /**
     * One entry per mode, indexed by subMode and passed to spawnSprites when a kind 0 section
     * first runs; for example, mode 1, subMode 1 gives 4.
     */
    private static int[][] pathTable = { { 0, 3, 3, 0 }, { 3, 4, 3, 4, 3, 0 }, { 3, 3, 4, 0 }, { 2, 3, 4, 0 },
            { 4, 4, 3, 0 } };
    public long timeLeft = 0;
    /**
     * Maps an animation id (0 to 16) to one of the nine image sets in the enemy arrays below; for
     * example, id 9 uses set 4, and ids 11, 12 and 13 all use set 5.
     */
    private byte[] imageIndexMap = { 0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 6, 7, 8 };
    /**
     * These four arrays are indexed by image set (0 to 8) and are always read through
     * imageIndexMap, so an animation id and its images stay matched.
     */
    Image[] enemyImages = new Image[9];
    short[][][] enemyFrames = new short[9][][];
    short[][][] enemyFrameData = new short[9][][];
    short[][] enemyOffsets = new short[9][];
    private short[][] collisionMap;
    /**
     * Slot 0 is cast to BattleActor and slot 1 to Enemy; slots 2 to 7 are cast to Creature in the
     * cleanup loops, so they must hold Creature objects.
     */
    public Sprite[] actors = new Sprite[8];
    public BattleActor hero;
    public PlaneSprite boss;
    /**
     * Frame countdown used while hero.enabled is set: each such frame decrements it, and at zero
     * update() calls setState(4) and skips all section logic.
     */
    private byte currentMode = Game.defaultMode;
    /**
     * Top of the vertical band where respawned enemies are placed; bottomEdge is its lower bound,
     * giving the range 112 to 219 with the defaults.
     */
    public static int baseY = 112;
    public int bottomEdge = 220;
    private final int[][] colorPalette = {
            { -1299119100, -2190581 },
            { -1305181745, -3755980 },
            { -1305181745, -3755980 },
            { -1299119100, -2190581 },
            { -1305181745, -3755980 }
    };
    private Image playerHeadImage;
    private Image comboRewardImage;
    private Image blinkImage;

    /**
     * Kind 2 exit sequence flags: isExiting starts the fast pan to the right bound, isBossDead
     * starts the pan back, and exitReady marks the hero centred so the section can finish.
     */
    private boolean exitReady = false;
    private boolean isBossDead = false;
    private boolean isExiting = false;
    public boolean isFinished = false;
    /**
     * Step counter of runEntrance; each step waits for its own condition and then increments it.
     */
    private int comboTimer2 = 0;
    private int comboCounter = 0;
    private int groundY = 208;
    private static short[][] labelRects = {
            { 33, 189 }, { 33 + 256, 189 }, { 33 + 256 + 48, 189 },
            { 33 + 656, 189 }, { 33 + 960, 189 }, { 33 + 960 + 48, 189 }
    };

    private int attackState;
    private int countdown;
    /**
     * Prompt state for the entrance: confirmIndex chooses which keys handleInput accepts, and
     * runEntrance waits until isConfirm is cleared.
     */
    private boolean isReady;
    private boolean isConfirm;
    private int confirmIndex;
    private final int[] keyHistory;
    private int moveTimer;
    /**
     * Slot chosen during the confirmIndex 0 prompt, or -1 for none; directionUsed marks slots left
     * behind so they can't be chosen again.
     */
    private int hoveredSlot;
    private boolean[] directionUsed;
    private boolean[] defeatedFlags;

    /**
     * A cleared section (column 11 set) runs the hand-off branch at the end instead of the section
     * logic, while the blinking checks just below run either way.
     */
    private void update() {
        if (mode == 0 && subMode == 0) {
            runEntrance();
            return;
        }

        // Runs on every frame outside the entrance, before the hero countdown can return early.
        swayStep(pendingState2);

        // While the hero is enabled, the section logic pauses and currentMode counts down; at zero
        // the frame is drawn and the state moves to 4.
        if (hero.enabled) {
            if (currentMode == 0) {
                setState((byte) 4);
                buildDrawQueue();
                return;
            } else {
                currentMode--;
                hero.setAnim((byte) 0, (byte) 1);
            }
        }

        // Units move first, then the draw queue is built, and then the camera catches up to the
        // new hero position.
        updateUnits();
        buildDrawQueue();
        smoothScroll();

        if (blinking) {
            // These timeout and success checks repeat the kind 0 (mode 2) and kind 3 checks below,
            // but here they fire even after the section is marked cleared, as long as blinking is
            // set.
            if ((stageLayout[mode][subMode][6] == 0) && mode == 2 && timeLeft <= 0) {
                setState((byte) 4);
                return;
            }
            if (stageLayout[mode][subMode][6] == 3) {
                if (timeLeft <= 0) {
                    setState((byte) 4);
                    return;
                }
                // Kind 3 succeeds when actors 2 to 5 are all enabled and the hero is within 112
                // pixels of the section's right bound, column 1.
                if (actors[2].enabled && actors[3].enabled && actors[4].enabled && actors[5].enabled
                        && hero.x > stageLayout[mode][subMode][1] - 112) {
                    setState((byte) 7);
                    stageLayout[mode][subMode][11] = 1;
                    canvas.playSound(6, 1);
                    return;
                }
            }
        }
        if (stageLayout[mode][subMode][11] == 0) {
            // Column 2 requests a one-time setState(1) on entering the section, and column 3
            // records that it happened, so it fires once per section.
            if (stageLayout[mode][subMode][2] == 1 && (stageLayout[mode][subMode][3] == 0)) {
                setState((byte) 1);
                stageLayout[mode][subMode][3] = 1;
                return;
            }
            if (stageLayout[mode][subMode][6] == 0) {
                if (mode == 2 && timeLeft <= 0) {
                    setState((byte) 4);
                    return;
                }
                // Column 8 makes the initial spawnSprites call happen only once per section.
                if (stageLayout[mode][subMode][8] == 0) {
                    spawnSprites(pathTable[mode][subMode]);
                    stageLayout[mode][subMode][8] = 1;
                } else {
                    // A wave entry with flag 0 waits until budget covers its cost in column 1,
                    // then pays it and sets the flag.
                    if (spawnTable[comboTimer][0] == 0) {

                        if (budget >= spawnTable[comboTimer][1]) {
                            budget -= spawnTable[comboTimer][1];
                            spawnTable[comboTimer][0] = 1;
                        }
                    } else {
                        // A started wave moves on only once comboCounter is zero; for example,
                        // with column 9 equal to 3, spawnEvent runs after waves 1 and 2, and the
                        // third completion clears the section.
                        if (comboCounter == 0) {
                            comboTimer++;
                            damageFlash++;
                            if (damageFlash >= stageLayout[mode][subMode][9])
                                stageLayout[mode][subMode][11] = 1;
                            else
                                spawnEvent();
                        }
                    }
                }
            } else if (stageLayout[mode][subMode][6] == 1 || stageLayout[mode][subMode][6] == 5) {
                // The enemy in slot 1 has been defeated: every creature gets tag -1, and any
                // creature that isn't enabled and whose priority isn't 4, 5 or 6 is switched to
                // animation 4.
                if (((Enemy) actors[1]).defeated) {
                    if (isFinished)
                        isFinished = false;
                    byte layer = 0;
                    for (var i = 2; i < actors.length; i++) {
                        Creature cre = (Creature) actors[i];
                        layer = cre.priority;
                        cre.tag = -1;
                        if (!cre.enabled && layer != 6 && layer != 5 && layer != 4) {
                            cre.setAnim((byte) 4, cre.direction);
                        }
                    }
                    // The section ends only on a frame where every slot from 2 up is enabled;
                    // until then this branch returns each frame without respawning.
                    var done = true;
                    for (var i = 2; i < actors.length; i++) {
                        if (!actors[i].enabled) {
                            done = false;
                        }
                    }
                    if (done == true) {
                        ((BattleActor) actors[0]).addProgress(((Enemy) actors[1]).health);
                        setState((byte) 7);
                        stageLayout[mode][subMode][11] = 1;
                        canvas.playSound(6, 1);
                    }
                    return;
                } else {
                    // While actors[1].tag is positive, enabled creatures in slots 2 to 4 only are
                    // sent back in with a random id (0 or 1 in mode 0, 5 or 6 otherwise).
                    if (actors[1].tag > 0) {
                        for (var i = 2; i < 5; i++) {
                            if (actors[i] != null && actors[i].enabled) {
                                int rand1 = ResourceLoader.nextPositiveInt() % 2;
                                int frame = 0;
                                if (mode == 0) {
                                    frame = rand1 == 0 ? 0 : 1;
                                } else {
                                    frame = rand1 == 0 ? 5 : 6;
                                }
                                byte tag = 0;
                                byte dir = 1;
                                // Both branches set tag to 0; only dir varies, and dir 0 enters
                                // from the right at scrollX + 186 while dir 1 enters from the left
                                // at scrollX - 10.
                                var rand = (ResourceLoader.nextPositiveInt() % 2);
                                if (rand == 0) {
                                    tag = 0;
                                    dir = 1;
                                } else {
                                    tag = 0;
                                    dir = 0;
                                }
                                // y lies in [baseY, bottomEdge); with 112 and 220 that is 112 to
                                // 219.
                                var value = baseY + (ResourceLoader.nextPositiveInt())
                                        % (bottomEdge - baseY);
                                actors[i].animate(
                                        (byte) frame,
                                        enemyImages[imageIndexMap[frame]],
                                        enemyFrameData[imageIndexMap[frame]],
                                        enemyFrames[imageIndexMap[frame]],
                                        enemyOffsets[imageIndexMap[frame]],
                                        (byte) tag,
                                        (byte) dir,
                                        scrollX + (dir == 0 ? 176 + 10 : -10),
                                        value);
                            }
                        }
                    } else {
                        if (!isFinished) {
                            isFinished = true;
                        }
                    }
                }
            } else if (stageLayout[mode][subMode][6] == 2) {
                // While time remains, the section fails as soon as the boss becomes inactive.
                if (timeLeft > 0) {
                    if (boss.inactive) {
                        setState((byte) 4);
                        return;
                    }
                    // Enabled creatures are sent back in from the left with id 9, 7 or 8.
                    for (var i = 2; i < actors.length; i++) {
                        if (actors[i].enabled) {
                            int rand1 = ResourceLoader.nextPositiveInt() % 3;
                            int frame = 9;
                            if (rand1 == 0) {
                                frame = 9;
                            } else if (rand1 == 1) {
                                frame = 7;
                            } else if (rand1 == 2) {
                                frame = 8;
                            }
                            // With the defaults, b is 98, so y runs from 112 + 5 = 117 up to 112 +
                            // 97 + 5 = 214, which keeps a margin inside the band.
                            var b = (bottomEdge - baseY - 10);
                            var value = (ResourceLoader.nextPositiveInt())
                                    % b + 5;
                            actors[i].animate(
                                    (byte) frame,
                                    enemyImages[imageIndexMap[frame]],
                                    enemyFrameData[imageIndexMap[frame]],
                                    enemyFrames[imageIndexMap[frame]],
                                    enemyOffsets[imageIndexMap[frame]],
                                    (byte) 0,
                                    (byte) 1,
                                    scrollX - 10,
                                    baseY + value);
                        }
                    }
                } else {
                    // exitReady is set by smoothScroll once the camera has panned back to the
                    // hero; only then does the cleanup and finish check run.
                    if (exitReady) {
                        if (isExiting)
                            isExiting = false;
                        hero.setAnim((byte) 14, hero.direction);
                        byte layer = 0;
                        for (var i = 2; i < actors.length; i++) {
                            Creature cre = (Creature) actors[i];
                            layer = cre.priority;
                            cre.tag = -1;
                            if (!cre.enabled && layer != 6 && layer != 5 && layer != 4) {
                                cre.setAnim((byte) 4, cre.direction);
                            }
                        }

                        var done = true;
                        for (var i = 2; i < actors.length; i++) {
                            if (!actors[i].enabled) {
                                done = false;
                            }
                        }
                        if (done == true) {
                            setState((byte) 7);
                            stageLayout[mode][subMode][11] = 1;
                            exitReady = false;
                            isExiting = false;
                            canvas.playSound(6, 1);
                        }
                    } else {
                        // This runs once when time runs out: it starts the exit pan in
                        // smoothScroll and resets every creature to animation 0 on layer 0.
                        if (!isExiting) {
                            isExiting = true;
                            hero.setAnim((byte) 1, hero.direction);
                            for (var i = 2; i < actors.length; i++) {
                                actors[i].setAnim((byte) 0, actors[i].direction);
                                actors[i].layer = 0;
                            }
                        }
                    }
                }
            } else if (stageLayout[mode][subMode][6] == 3) {
                if (timeLeft <= 0) {
                    setState((byte) 4);
                    return;
                }
                if (actors[2].enabled && actors[3].enabled && actors[4].enabled && actors[5].enabled
                        && hero.x > stageLayout[mode][subMode][1] - 112) {
                    setState((byte) 7);
                    stageLayout[mode][subMode][11] = 1;
                    canvas.playSound(6, 1);
                    return;
                }
            }
            else if (stageLayout[mode][subMode][6] == 4) {
                // At 30 points the section waits until actors[1] is enabled before it succeeds;
                // until then it does nothing else.
                if (budget >= 30) {
                    if (actors[1].enabled) {
                        setState((byte) 7);
                        stageLayout[mode][subMode][11] = 1;
                        canvas.playSound(6, 1);
                        return;
                    }
                    return;
                }
                if (pressCount >= 30) {
                    return;
                }
                // At counts 14 and 29, actors[1] gets a scripted animation (12, then 13) from off
                // the right edge; if it isn't enabled, the count doesn't advance, so spawning
                // waits for it.
                if (pressCount == 14) {
                    if (actors[1] == null || !actors[1].enabled) {
                        return;
                    }
                    var idx = 12;
                    actors[1].animate(
                            (byte) idx,
                            enemyImages[imageIndexMap[11]],
                            enemyFrameData[imageIndexMap[11]],
                            enemyFrames[imageIndexMap[11]],
                            enemyOffsets[imageIndexMap[11]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 10,
                            130);
                    pressCount++;
                } else if (pressCount == 29) {
                    if (actors[1] == null || !actors[1].enabled) {
                        return;
                    }
                    var idx = 13;
                    actors[1].animate(
                            (byte) idx,
                            enemyImages[imageIndexMap[11]],
                            enemyFrameData[imageIndexMap[11]],
                            enemyFrames[imageIndexMap[11]],
                            enemyOffsets[imageIndexMap[11]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 10,
                            130);
                    pressCount++;
                } else {
                    // Each enabled creature is respawned, and every respawn adds one to
                    // pressCount, so one frame can add several.
                    for (var i = 2; i < actors.length; i++) {
                        if (actors[i] == null || !actors[i].enabled) {
                            continue;
                        }
                        int rand = ResourceLoader.nextPositiveInt();
                        int idx = 4;
                        if (rand == 0) {
                            idx = 2;
                        } else if (rand == 1) {
                            idx = 3;
                        }
                        // The spawn band is 64 pixels deep in mode 2 and 80 otherwise, measured
                        // down from baseY.
                        var b = mode == 2 ? 64 : 80;
                        int rand1 = (ResourceLoader.nextPositiveInt() % b);
                        byte dir = 1;
                        var rand2 = (ResourceLoader.nextPositiveInt() % 2);
                        int x = scrollX - 10;
                        if (rand2 == 0) {
                            x = scrollX - 10;
                            dir = 1;
                        } else {
                            x = scrollX + 176 + 10;
                            dir = 0;
                        }
                        actors[i].animate(
                                (byte) idx,
                                enemyImages[imageIndexMap[idx]],
                                enemyFrameData[imageIndexMap[idx]],
                                enemyFrames[imageIndexMap[idx]],
                                enemyOffsets[imageIndexMap[idx]],
                                (byte) 0,
                                (byte) dir,
                                x,
                                baseY + rand1);
                        pressCount++;
                    }
                }
            }
        } else {

            // Columns 4 and 5 work like 2 and 3 but for leaving a cleared section: one setState(1)
            // per section.
            if (stageLayout[mode][subMode][4] == 1 && (stageLayout[mode][subMode][5] == 0)) {
                setState((byte) 1);
                stageLayout[mode][subMode][5] = 1;
                return;
            }
            if (stageLayout[mode][subMode][6] == 0) {
                // Kind 0 sets blinking once after clearing, places traps and launches the
                // projectile; smoothScroll then lets the hero walk toward the next section.
                if (!blinking) {
                    blinking = true;
                    placeTraps(false);
                    launchProjectile();
                }
            } else if (stageLayout[mode][subMode][6] == 1 || stageLayout[mode][subMode][6] == 2
                    || stageLayout[mode][subMode][6] == 3 || stageLayout[mode][subMode][6] == 4) {

                if (mode == 0) {
                    actors[1].enabled = true;
                }
                setState((byte) 2);

            } else if (stageLayout[mode][subMode][6] == 5) {

                if (mode == 4) {
                    actors[1].enabled = true;
                }
                // Sound 5 is started with loop count -1 unless itemImage[5].getState() returns
                // 400, so the call isn't repeated while that state holds.
                if (canvas.itemImage[5].getState() != 400) {
                    canvas.playSound(5, -1);
                }

                setState((byte) 3);
            }
        }
    }

    // Scripted opening of the first stage, advanced one step at a time by comboTimer2
    private void runEntrance() {
        // Units and the draw queue are updated on every entrance step, including the steps that
        // only pan the camera.
        updateUnits();
        buildDrawQueue();
        if (comboTimer2 == 0) {
            // Step 0 advances only if column 2 is set and column 3 is clear; otherwise the
            // entrance stays at this step.
            if (stageLayout[mode][subMode][2] == 1 && stageLayout[mode][subMode][3] == 0) {
                setState((byte) 1);
                stageLayout[mode][subMode][3] = 1;
                comboTimer2++;
                return;
            }
        } else if (comboTimer2 == 1) {
            followPlayer();
            handleInput();
            // Once no prompt is active, creature 2 is placed just past the right edge and prompt 1
            // is armed.
            if (!isConfirm) {
                actors[2].animate(
                        (byte) 0,
                        enemyImages[imageIndexMap[0]],
                        enemyFrameData[imageIndexMap[0]],
                        enemyFrames[imageIndexMap[0]],
                        enemyOffsets[imageIndexMap[0]],
                        (byte) 0,
                        (byte) 0,
                        scrollX + canvas.width + 10,
                        baseY + 48);
                ((Creature) actors[2]).hintState = 1;
                isConfirm = false;
                isConfirm = true;
                confirmIndex = 1;
                moveTimer = 0;
                comboTimer2++;
                return;
            }
        } else if (comboTimer2 == 2) {
            followPlayer();
            handleInput();
            // The sequence waits for the prompt to be cleared and creature 2 to be enabled before
            // the fast pan.
            if (!isConfirm && actors[2].enabled) {
                comboTimer2++;
                return;
            }
        } else if (comboTimer2 == 3) {
            // Pans right 120 per frame until two screen widths would pass the stage end; for
            // example, with width 176 in mode 0 it clamps at 1408 - 352 = 1056.
            scrollX += 120;
            if (scrollX + 2 * canvas.width > frameSizes[mode]) {
                scrollX = frameSizes[mode] - 2 * canvas.width;
                // Enabled creatures 2 to 5 line up 140 past the right edge, 16 pixels apart in y
                // and alternating ids 0 and 1; disabled ones get hintState 2, and actors[1] goes
                // in with id 11.
                if (actors[2] != null && actors[2].enabled) {
                    actors[2].animate(
                            (byte) 0,
                            enemyImages[imageIndexMap[0]],
                            enemyFrameData[imageIndexMap[0]],
                            enemyFrames[imageIndexMap[0]],
                            enemyOffsets[imageIndexMap[0]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 140,
                            baseY + 16);
                }
                if (actors[3] != null && actors[3].enabled) {
                    actors[3].animate(
                            (byte) 1,
                            enemyImages[imageIndexMap[1]],
                            enemyFrameData[imageIndexMap[1]],
                            enemyFrames[imageIndexMap[1]],
                            enemyOffsets[imageIndexMap[1]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 140,
                            baseY + 32);
                }
                if (actors[4] != null && actors[4].enabled) {
                    actors[4].animate(
                            (byte) 0,
                            enemyImages[imageIndexMap[0]],
                            enemyFrameData[imageIndexMap[0]],
                            enemyFrames[imageIndexMap[0]],
                            enemyOffsets[imageIndexMap[0]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 140,
                            baseY + 48);
                }
                if (actors[5] != null && actors[5].enabled) {
                    actors[5].animate(
                            (byte) 1,
                            enemyImages[imageIndexMap[1]],
                            enemyFrameData[imageIndexMap[1]],
                            enemyFrames[imageIndexMap[1]],
                            enemyOffsets[imageIndexMap[1]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 140,
                            baseY + 64);
                }
                for (var i = 2; i < actors.length; i++) {
                    if (actors[i] != null && !actors[i].enabled) {
                        ((Creature) actors[i]).hintState = 2;
                    }
                }
                if (actors[1] != null && actors[1].enabled) {
                    actors[1].animate(
                            (byte) 11,
                            enemyImages[imageIndexMap[11]],
                            enemyFrameData[imageIndexMap[11]],
                            enemyFrames[imageIndexMap[11]],
                            enemyOffsets[imageIndexMap[11]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 70,
                            130);
                }
                comboTimer2++;
                return;
            }
        } else if (comboTimer2 == 4) {
            // A slow 20-per-frame pan to the stage end, clamped so the right edge meets
            // frameSizes[mode] (1232 with width 176 in mode 0).
            scrollX += 20;
            if (scrollX + canvas.width > frameSizes[mode]) {
                scrollX = frameSizes[mode] - canvas.width;
                comboTimer2++;
                return;
            }
        } else {
            // Holds the view for 21 frames, steps 5 through 25.
            if (comboTimer2 >= 5 && comboTimer2 <= 25) {
                comboTimer2++;
                return;
            }
            if (comboTimer2 == 26) {
                // Pans back 20 per frame until the view is more than two widths from the stage
                // end.
                scrollX -= 20;
                if (scrollX < frameSizes[mode] - 2 * canvas.width) {
                    comboTimer2++;
                    return;
                }
            } else if (comboTimer2 == 27) {
                // Fast pan back until the hero is at or left of the screen centre, then centres on
                // the hero without letting the right edge pass column 1.
                scrollX -= 120;
                if (scrollX + (canvas.width >> 1) <= hero.x) {
                    scrollX = hero.x - (canvas.width >> 1);
                    if (scrollX + canvas.width > stageLayout[mode][subMode][1]) {
                        scrollX = stageLayout[mode][subMode][1] - canvas.width;
                    }
                    // Enables every actor from slot 1 up, then re-places creature 2 and arms
                    // prompt 2.
                    for (var i = 1; i < actors.length; i++) {
                        actors[i].enabled = true;
                    }
                    actors[2].animate(
                            (byte) 0,
                            enemyImages[imageIndexMap[0]],
                            enemyFrameData[imageIndexMap[0]],
                            enemyFrames[imageIndexMap[0]],
                            enemyOffsets[imageIndexMap[0]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 10,
                            baseY + 48);
                    ((Creature) actors[2]).hintState = 1;
                    isConfirm = true;
                    confirmIndex = 2;
                    moveTimer = 0;
                    comboTimer2++;
                    return;
                }
            } else if (comboTimer2 == 28) {
                followPlayer();
                handleInput();
                if (!isConfirm && actors[2].enabled) {
                    comboTimer2++;
                    return;
                }
            } else {
                if (comboTimer2 == 29) {
                    followPlayer();
                    // Creatures 2 to 4 are staggered at 100, 60 and 100 past the right edge, and
                    // slots 2 to 6 get hintState 1 before prompt 3.
                    if (actors[2] != null && actors[2].enabled) {
                        actors[2].animate(
                                (byte) 0,
                                enemyImages[imageIndexMap[0]],
                                enemyFrameData[imageIndexMap[0]],
                                enemyFrames[imageIndexMap[0]],
                                enemyOffsets[imageIndexMap[0]],
                                (byte) 0,
                                (byte) 0,
                                scrollX + canvas.width + 100,
                                baseY + 16);
                    }
                    if (actors[3] != null && actors[3].enabled) {
                        actors[3].animate(
                                (byte) 1,
                                enemyImages[imageIndexMap[1]],
                                enemyFrameData[imageIndexMap[1]],
                                enemyFrames[imageIndexMap[1]],
                                enemyOffsets[imageIndexMap[1]],
                                (byte) 0,
                                (byte) 0,
                                scrollX + canvas.width + 60,
                                baseY + 32);
                    }
                    if (actors[4] != null && actors[4].enabled) {
                        actors[4].animate(
                                (byte) 0,
                                enemyImages[imageIndexMap[0]],
                                enemyFrameData[imageIndexMap[0]],
                                enemyFrames[imageIndexMap[0]],
                                enemyOffsets[imageIndexMap[0]],
                                (byte) 0,
                                (byte) 0,
                                scrollX + canvas.width + 100,
                                baseY + 48);
                    }
                    for (var i = 2; i < actors.length - 1; i++) {
                        ((Creature) actors[i]).hintState = 1;
                    }
                    isConfirm = true;
                    confirmIndex = 3;
                    moveTimer = 0;
                    comboTimer2++;
                    return;
                }
                if (comboTimer2 == 30) {
                    followPlayer();
                    handleInput();
                    // The entrance finishes once prompt 3 is cleared and creatures 2 to 4 are all
                    // enabled; the section is then marked cleared and traps are placed.
                    if (!isConfirm && actors[2] != null && actors[2].enabled && actors[3] != null
                            && actors[3].enabled && actors[4] != null && actors[4].enabled) {
                        stageLayout[mode][subMode][11] = 1;
                        blinking = true;
                        placeTraps(false);
                        comboTimer2++;
                        return;
                    }
                } else if (comboTimer2 == 31) {
                    // Dead-zone camera: it pulls left when the hero is within 80 of the left edge
                    // (never past column 0), creeps right 8 when the hero is more than 90 in, and
                    // pushes right so the hero stays at least 80 from the right edge.
                    if (hero.x - scrollX < 80 && scrollX > stageLayout[mode][subMode][0]) {
                        scrollX = hero.x - 80;
                        if (scrollX < stageLayout[mode][subMode][0]) {
                            scrollX = stageLayout[mode][subMode][0];
                        }
                    }
                    if (hero.x - scrollX > 90) {
                        scrollX += 8;
                    }
                    if (scrollX + canvas.width - hero.x < 80) {
                        scrollX = hero.x + 80 - canvas.width;
                    }
                    // Once the camera passes the section's right bound, advanceSection moves on.
                    if (scrollX > stageLayout[mode][subMode][1]) {
                        advanceSection();
                    }
                }
            }
        }
    }

    /**
     * Only acts while a prompt is active; each branch handles the keys for the current
     * confirmIndex and resets moveTimer when a key counts.
     */
    private void handleInput() {
        if (isConfirm) {
            // Four key pairs choose slots 0 to 3, and only the first pair matched in this chain is
            // handled. Moving away marks the old slot used, so with hoveredSlot -1, choosing 1 and
            // then 0 sets directionUsed[1], and 1 can't be chosen again.
            if (confirmIndex == 0) {
                if (GameCanvas.isJustPressed(4) || GameCanvas.isJustPressed(16384)) {
                    if (!directionUsed[0] && hoveredSlot != 0) {
                        if (hoveredSlot != -1) {
                            directionUsed[hoveredSlot] = true;
                        }
                        hoveredSlot = 0;
                        moveTimer = 0;
                        return;
                    }
                } else if (GameCanvas.isJustPressed(16) || GameCanvas.isJustPressed(4096)) {
                    if (!directionUsed[1] && hoveredSlot != 1) {
                        if (hoveredSlot != -1) {
                            directionUsed[hoveredSlot] = true;
                        }
                        hoveredSlot = 1;
                        moveTimer = 0;
                        return;
                    }
                } else if (GameCanvas.isJustPressed(64) || GameCanvas.isJustPressed(8192)) {
                    if (!directionUsed[2] && hoveredSlot != 2) {
                        if (hoveredSlot != -1) {
                            directionUsed[hoveredSlot] = true;
                        }
                        hoveredSlot = 2;
                        moveTimer = 0;
                        return;
                    }
                } else if (GameCanvas.isJustPressed(256) || GameCanvas.isJustPressed(32768)) {
                    if (!directionUsed[3] && hoveredSlot != 3) {
                        if (hoveredSlot != -1) {
                            directionUsed[hoveredSlot] = true;
                        }
                        hoveredSlot = 3;
                        moveTimer = 0;
                        return;
                    }
                }
            } else if (confirmIndex == 1) {
                // Prompts 1 to 3 each accept their own keys and set defeatedFlags[confirmIndex -
                // 1].
                if (GameCanvas.isJustPressed(65536) || GameCanvas.isJustPressed(32)) {
                    defeatedFlags[0] = true;
                    moveTimer = 0;
                    return;
                }
            } else if (confirmIndex == 2) {
                if (GameCanvas.isJustPressed(8)) {
                    defeatedFlags[1] = true;
                    moveTimer = 0;
                    return;
                }
            } else if (confirmIndex == 3) {
                if (GameCanvas.isJustPressed(1)) {
                    defeatedFlags[2] = true;
                    moveTimer = 0;
                }
            }
        }
    }

    /**
     * Applies the camera rule for the section kind, then smooths any change using the counters
     * history.
     */
    private void smoothScroll() {
        var curPos = scrollX;
        if (stageLayout[mode][subMode][6] == 0) {

            if (!blinking) {
                followPlayer();
            } else {
                // Reads the next row's kind, so a row at subMode + 1 must exist whenever a kind 0
                // section is blinking.
                if (stageLayout[mode][subMode + 1][6] == 0 || stageLayout[mode][subMode + 1][6] == 3) {
                    if (hero.x - scrollX < 80 && scrollX > stageLayout[mode][subMode][0]) {
                        scrollX = hero.x - 80;
                        if (scrollX < stageLayout[mode][subMode][0]) {
                            scrollX = stageLayout[mode][subMode][0];
                        }
                    }

                    if (hero.x - scrollX > 90) {
                        scrollX += 8;
                    }
                    if (scrollX + canvas.width - hero.x < 80) {
                        scrollX = hero.x + 80 - canvas.width;
                    }
                    if (scrollX > stageLayout[mode][subMode][1]) {
                        advanceSection();
                    }
                } else {
                    followPlayer();
                    // When the next section is another kind, the hero is held 30 past the right
                    // bound; countdown then runs below zero before startSection, so a countdown of
                    // 2 calls it on the fourth frame.
                    if (hero.x > stageLayout[mode][subMode][1]) {
                        hero.x = stageLayout[mode][subMode][1] + 30;
                        hero.setAnim((byte) 1, (byte) 1);

                        if (countdown >= 0) {
                            isReady = true;
                            countdown--;
                        } else {
                            startSection();
                        }
                    }
                }
            }
        } else if (stageLayout[mode][subMode][6] == 1) {
            if (!actors[1].enabled)
                followPlayer();
        } else if (stageLayout[mode][subMode][6] == 2) {
            // Kind 2 auto-scrolls while the right edge is within column 1 and the exit isn't
            // finished: 1 per frame while fighting, with the hero pushed onto the screen and
            // actors clamped, and 5 per frame while exiting.
            if (scrollX + canvas.width <= stageLayout[mode][subMode][1] && !exitReady) {
                if (!isBossDead) {
                    if (!isExiting) {
                        if (hero.x < scrollX)
                            hero.x = scrollX;
                        for (var i = 0; i < actors.length; i++) {
                            if (actors[i].x > scrollX + canvas.width)
                                actors[i].x = scrollX + canvas.width;
                            if (actors[i].x > frameSizes[mode] - canvas.width)
                                actors[i].x = frameSizes[mode] - canvas.width;
                        }
                        scrollX += 1;
                    } else {
                        scrollX += 5;
                    }
                    // At the right bound the boss is set to mode 3, and the pan back starts only
                    // once its posX has reached the screen width.
                    if (scrollX + canvas.width > stageLayout[mode][subMode][1]) {
                        scrollX = stageLayout[mode][subMode][1] - canvas.width;
                        boss.mode = 3;
                        if (boss.posX >= canvas.width) {
                            isBossDead = true;
                        }
                    }
                } else {
                    // Pans left 5 per frame until the hero is centred, then sets exitReady for
                    // update().
                    scrollX -= 5;
                    if (scrollX <= hero.x - (canvas.width >> 1)) {
                        scrollX = hero.x - (canvas.width >> 1);
                        exitReady = true;
                    }
                }
            }
        } else if (stageLayout[mode][subMode][6] == 3) {
            followPlayer();
        } else if (stageLayout[mode][subMode][6] == 4) {
            followPlayer();
        } else if (stageLayout[mode][subMode][6] == 5) {
            if (!actors[1].enabled)
                followPlayer();
        }

        // Smoothing: if every history entry is zero, the raw move is kept and the history isn't
        // updated.
        if (scrollX != curPos) {
            var allZero = true;
            for (var i = 0; i < counters.length; i++) {
                if (counters[i] != 0) {
                    allZero = false;
                    break;
                }
            }
            if (allZero)
                return;
            var length = counters.length;
            var absVal = Math.abs(scrollX - curPos);

            // Shifts the history and appends the raw step, then moves by the mean of the average
            // and the step. For example, {4,4,4,4,4} with a step of 14 becomes {4,4,4,4,14}, with
            // average 6 and a move of (6 + 14) >> 1 = 10.
            for (var i = 0; i < length - 1; i++)
                counters[i] = counters[i + 1];
            counters[length - 1] = absVal;
            int total = 0;
            for (var i = 0; i < length; i++)
                total += counters[i];
            total = total / length;
            int screenDiff = ((total + absVal) >> 1);
            if (scrollX > curPos) {
                scrollX = curPos + screenDiff;
            } else if (scrollX < curPos) {
                scrollX = curPos - screenDiff;
            }
        }
    }
}
