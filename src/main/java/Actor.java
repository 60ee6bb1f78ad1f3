/*
 * Runs one object that damages, blocks or shifts the sprites in the shared Game, with its
 * behaviour picked by a state number from 0 to 15. start stores position, sheet and direction and
 * runs that state's setup; after that, tick advances the object and draw paints it, and both
 * return at once while done is true. Most states step through numbered phases held in phase, with
 * frame counting ticks inside a phase and setPhase resetting it and placing piece coordinates.
 * Ticks test the Game's actors array, and for state 13 its effects array, against this object's
 * hitBox and vertical band, then call takeDamage, push sprites out or shift them. Draws go through
 * ResourceLoader.drawTransformed, turning world coordinates into screen ones with Game's scrollX
 * and swayOffset, and states 0 to 6 call Game.decrementPending when they finish.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
    /**
     * Four-value arrays hold {x, y, width, height}: a source rectangle on the sheet when handed to
     * a draw method, or hitBox offsets from posX and posY when handed to setRanges second.
     * Two-value arrays are {dx, dy} draw offsets added to an anchor, or {rangeUp, rangeDown} when
     * handed to setRanges first.
     */
    private static short[] shadowFrame = {48, 96, 32, 32};
    private static short[] bodyOffset = {-16, -32};
    private static short[] startOffset = {12, 0};
    /**
     * Equals bodyOffset plus shadowFrame's 32 by 32 size, so the hitBox of states 0 to 2 covers
     * exactly where the body is drawn.
     */
    private static short[] startFrame = {-16, -32, 32, 32};
    private static short[] tailFrame = {0, 304, 33, 10};
    private static short[] tailOffset = {-16, -5};
    private static short[] hitFrame = {31, 319, 17, 17};
    private static short[] hitOffset = {-8, -17};
    private static short[] fallFrame = {0, 96, 48, 32};
    private static short[] fallOffset = {-25, -25};
    /**
     * Read only by setRanges for state 11, so its two values become that state's rangeUp and
     * rangeDown.
     */
    private static short[] jumpTimings = {1, 7};
    private static short[] jumpFrame = {-24, -24, 47, 30};
    private static short[] biteFrame = {80, 325, 32, 12};
    private static short[] biteOffset = {0, -12};
    private static short[] climbOffset = {5, 5};
    private static short[] climbFrame = {0, -12, 28, 12};
    private static short[] chompFrame = {48, 321, 32, 15};
    private static short[] chompOffset = {0, -15};
    private static short[] sprintOffset = {5, 5};
    private static short[] sprintFrame = {0, -15, 32, 15};
    private static short[] stompFrame = {0, 320, 21, 16};
    private static short[] stompOffset = {-10, 16};
    /**
     * Indexed by frameIndex, which the two-entry ropeOffset path flips on each tick in states 5
     * and 6, so the two leg frames alternate.
     */
    private static short[][] legFrames = {{1, 228, 14, 8}, {33, 306, 16, 12}};
    private static short[][] legOffsets = {{-7, -4}, {-8, -6}};
    private static short[] ropeOffset = {0, 1};
    private static short[][] spitFrames = {{0, 336, 48, 48}, {48, 352, 32, 32}};
    private static short[][] spitOffsets = {{0, -48}, {48, -32}};
    private static short[] dieOffset = {12, 0};
    private static short[] dieFrame = {0, -72, 80, 72};
    /**
     * Entry 0 is the whole shape of state 8 in phase 11; entries 1 to 3 are drawn as separate
     * pieces from their own coordinates in phase 12, so deathOffset applies only to entry 0.
     */
    private static short[][] deathFrames = {{96, 347, 32, 37}, {85, 304, 43, 21}, {50, 310, 14, 10}, {64, 304, 16, 17}};
    private static short[] deathOffset = {-16, -35};
    private static short[] warpOffset = {8, 2};
    private static short[] warpFrame = {-16, -37, 32, 37};
    /**
     * In phase 13 drawParts pairs frames with offsets only up to the shorter array, so just
     * entries 0 and 1 are drawn there; entries 2 to 5 are the four pieces of phase 14.
     */
    private static short[][] burstFrames = {{64, 336, 16, 16}, {48, 336, 16, 16}, {113, 325, 15, 16}, {81, 338, 9, 16}, {81, 357, 10, 15}, {81, 377, 6, 6}};
    private static short[][] burstOffsets = {{-8, -16}, {-8, -32}};
    private static short[] sparkOffset = {8, 0};
    private static short[] sparkFrame = {-8, -24, 13, 24};
    private static short[] wallFrame = {0, 176, 24, 20};
    private static short[] wallOffset = {-13, -13};
    private static short[] flashOffset = {1, 7};
    private static short[] flashFrame = {-13, -11, 22, 18};
    /**
     * State 14 grid tile, chosen by frameIndex, which pathSteps keeps within 0 to 2.
     */
    private static short[][] wingFrames = {{96, 128, 16, 16}, {96, 144, 16, 16}, {96, 160, 16, 16}};
    /**
     * Per-tick frame indices for states 14 and 15. tickAttack only hits sprites on ticks where the
     * current value is nonzero, so 4 ticks of every 14 are active.
     */
    private static short[] pathSteps = {0, 0, 0, 0, 0, 1, 2, 2, 1, 0, 0, 0, 0, 0};
    /**
     * Entry 0 is the whole shape of state 10 in phase 15; entries 1 to 6 are the six pieces of
     * phase 16, each drawn from its own coordinate pair.
     */
    private static short[][] bodyFrames = {{0, 112, 48, 48}, {48, 4, 48, 28}, {96, 0, 11, 9}, {96, 10, 13, 12}, {96, 22, 13, 10}, {109, 0, 19, 22}, {112, 22, 12, 10}};
    private static short[] chainOffset = {-24, -40};
    private static short[] turnOffset = {7, 8};
    /**
     * Equals chainOffset plus bodyFrames[0]'s 48 by 48 size, so state 10's box matches its drawn
     * whole shape.
     */
    private static short[] turnFrame = {-24, -40, 48, 48};
    private static short[] trailFrame = {48, 0, 5, 4};
    /**
     * State 3 draws entry 0 whole and entries 1 to 4 as pieces; state 4 draws entry 1 whole and
     * entries 2 to 4 as pieces. The heights of entries 0 and 1 also set each state's starting drop
     * height.
     */
    private static short[][] wheelFrames = {{96, 176, 16, 32}, {64, 208, 8, 15}, {48, 208, 8, 11}, {80, 208, 8, 5}, {96, 208, 6, 6}};
    private static short[][] wheelOffsets = {{-8, -32}, {-4, -15}};
    private static short[] stepOffset = {8, 8};
    /**
     * hitBox for state 3 (entry 0) and state 4 (entry 1); each equals the paired wheelOffsets
     * entry plus the matching wheelFrames size, so the box covers the drawn whole shape.
     */
    private static short[][] crawlFrames = {{-8, -32, 16, 32}, {-4, -15, 8, 15}};
    /**
     * Ground shadow under states 3 and 4, picked by frameIndex from the {0, 1} pauseOffset path.
     */
    private static short[][] spinFrames = {{96, 112, 16, 6}, {96, 119, 16, 8}};
    private static short[][] spinOffsets = {{-8, -3}, {-8, -4}};
    private static short[] pauseOffset = {0, 1};
    /**
     * State 15 grid tiles, indexed the same way as wingFrames.
     */
    private static short[][] tumbleFrames = {{0, 208, 16, 16}, {16, 208, 16, 16}, {32, 208, 16, 16}};

    /**
     * Each value is passed to takeDamage on every sprite hit in the matching state.
     */
    private static byte idleTime = 20;
    private static byte walkTime = 20;
    private static byte fleeTime = 20;
    private static byte climbTime = 10;
    private static byte sprintTime = 20;
    private static byte chaseTime = 20;
    private static byte hopTime = 10;

    /**
     * Supplies scrollX and swayOffset for screen placement, the actors and effects arrays that
     * ticks scan, and the sound, marker, projectile and sway-mode calls.
     */
    private Game game;
    /**
     * Selects the setup, draw and tick case; start accepts only 0 to 15.
     */
    public byte state;
    private Image sheet;
    /**
     * World-space anchor; draw methods subtract game.scrollX and add game.swayOffset to reach
     * screen space.
     */
    public int posX;
    public int posY;
    /**
     * Stored by start; no method in this class reads it.
     */
    public byte section;
    /**
     * Gate for drawFrame, drawAt, drawParts and drawBody, toggled per tick to make bodies and
     * pieces blink.
     */
    private boolean visible = false;
    /**
     * Starts true, so an Actor that was never started neither ticks nor draws; each finishing
     * sequence sets it true again.
     */
    public boolean done = true;
    /**
     * With rangeDown, bounds the band posY - rangeUp to posY + rangeDown that a sprite must
     * overlap in inRange and inReach, and whose edges pushOutY pushes to.
     */
    private short rangeUp;
    private short rangeDown;
    /**
     * For states 0 to 12, {dx, dy, width, height} offsets from posX and posY; for states 13 to 15,
     * an absolute {left, bottom, width, height} used by the slanted overlap test.
     */
    private int[] hitBox;
    /**
     * Passed to takeDamage for each sprite hit; copied from the static byte value for the state.
     */
    private byte damage;
    /**
     * Pixels that states 11 and 12 can still be moved by the slot 0 sprite.
     */
    private int pushDistance;
    /**
     * Result of game.spawnProjectile in states 11 and 12; its ready flag is set once pushDistance
     * reaches zero.
     */
    private FrameAnimator pickup;

    /**
     * Step within the state's sequence. Each state uses its own numbers, for example 22 to 24 for
     * state 2, and draw and tick only react to the values that state's setup leads into.
     */
    private byte phase;
    /**
     * 0 or 1. In rolling phases 1 moves right and 0 left; it also mirrors drawing and hitBox in
     * states 5 and 6 and sets the drift direction of pieces in states 8 to 10.
     */
    private byte dir;
    /**
     * Tick counter within a phase; setPhase zeroes it for most phases, and its parity and low bits
     * drive blinking and rotation.
     */
    private int frame;
    /**
     * Added to drawFrame, drawBody and the inRange and inReach boxes; negative while the shape is
     * still raised, 0 once landed.
     */
    private int yOffset;
    /**
     * States 5 and 6: the x where the sweep ends and where the legs are drawn.
     */
    private int baseX;
    /**
     * Sequence of frame indices stepped by advancePath; pathIndex is the next entry to read and
     * frameIndex the value currently in use.
     */
    private short[] path;
    private short pathIndex;
    private short frameIndex;

    /**
     * Per-tick y steps indexed by frame 0 to 7 in the break-apart phases; summed over all eight
     * ticks they move a piece 28, 19 and 5 pixels down.
     */
    private static byte[] bounceCurve = {0, -7, -4, -2, 4, 7, 12, 18};
    private static byte[] riseCurve = {0, -3, -1, 1, 2, 4, 6, 10};
    private static byte[] fallCurve = {0, -3, -2, -1, 1, 2, 3, 5};

    /**
     * World coordinates reused per phase: the blinking marker at (leftX, topY) during countdowns,
     * the x/y pairs of separate pieces in break-apart phases, and the two trail rows of state 13,
     * where rightX and bottomY hold the lower row.
     */
    private short leftX;
    private short topY;
    private short rightX;
    private short bottomY;
    private short tailX;
    private short tailY;
    private short tail2X;
    private short tail2Y;
    private short tail3X;
    private short tail3Y;
    private short tail4X;
    private short tail4Y;
    /**
     * Rows and columns of the slanted area in states 13 to 15, taken from start's arguments.
     */
    private short segments;
    private short cols;
    /**
     * Gate for drawPart only, which draws ground shadows and legs; it can stay true while visible
     * is false, so the shadow shows before the body appears.
     */
    private boolean drawing = false;

    /**
     * hitBox is allocated once and refilled by the setup every successful start runs; done keeps
     * its true default until then.
     */
    public Actor(Game game) {
        this.game = game;
        this.hitBox = new int[4];
    }

    /**
     * An out-of-range state or a null sheet returns with nothing changed, so done keeps its
     * previous value. Otherwise both draw gates open and yOffset resets before the state's setup
     * runs, since the setup reads posX, posY, dir and state set just above. segments and cols are
     * used only by states 13 to 15.
     */
    public final void start(byte state, Image sheet, byte section, int posX, int posY, short segments, short cols, byte dir) {
        if (state < 0 || state > 15) {
            return;
        }
        if (sheet == null) {
            return;
        }

        this.state = state;
        this.sheet = sheet;
        this.posX = posX;
        this.posY = posY;
        this.section = section;
        this.dir = dir;
        this.visible = true;
        this.drawing = true;
        this.done = false;
        this.yOffset = 0;

        switch (this.state) {
            case 0: enterIdle(); break;
            case 1: enterFall(); break;
            case 2: enterRise(); break;
            case 3: enterBite(); break;
            case 4: enterChomp(); break;
            case 5:
            case 6: enterClimb(); break;
            case 7: enterDie(); break;
            case 8: enterWarp(); break;
            case 9: enterSpark(); break;
            case 10: enterTurn(); break;
            case 11:
            case 12: enterBurst(); break;
            case 13: setupBody(segments, cols); break;
            case 14:
            case 15: setupTail(segments, cols); break;
        }
    }

    /**
     * Draws nothing once done. Calls gated by drawing (shadows, legs) and by visible (bodies,
     * pieces) are independent, so either can show without the other.
     */
    public final void draw(Graphics g) {
        if (done) {
            return;
        }

        switch (this.state) {
            case 0:
                if (this.phase == 0) {
                    // Even frames only, so the marker blinks on alternate ticks while tickFall
                    // counts frame up to 12.
                    boolean show = (this.frame & 1) == 0;
                    drawPartIf(g, this.leftX, this.topY, hitFrame, hitOffset, show, false);
                    return;
                }
                if (this.phase == 1) {
                    // The shadow stays at ground level through drawPart while drawBody paints the
                    // rotating body.
                    drawPart(g, this.posX, this.posY, tailFrame, tailOffset);
                    drawBody(g);
                    return;
                }
                break;
            case 1:
                drawIdle(g);
                return;
            case 2:
                drawRise(g);
                return;
            case 3:
                // The spin shadow uses drawPart, which ignores yOffset, so it stays on the ground
                // while the body drops toward it.
                drawPart(g, this.posX, this.posY, spinFrames[this.frameIndex], spinOffsets[this.frameIndex]);
                drawBite(g);
                return;
            case 4:
                drawPart(g, this.posX, this.posY, spinFrames[this.frameIndex], spinOffsets[this.frameIndex]);
                drawChomp(g);
                return;
            case 5:
                // The phase 8 marker sits at the screen-edge point enterClimb chose and is
                // mirrored when dir is 1.
                if (this.phase == 8) {
                    drawPartIf(g, this.leftX, this.topY, stompFrame, stompOffset, true, this.dir == 1);
                }
                // Legs are drawn at baseX, where the sweep lands, while biteFrame follows the
                // moving posX and yOffset.
                drawPart(g, this.baseX, this.posY, legFrames[this.frameIndex], legOffsets[this.frameIndex]);
                drawFrame(g, biteFrame, biteOffset, this.dir == 1);
                return;
            case 6:
                if (this.phase == 8) {
                    drawPartIf(g, this.leftX, this.topY, stompFrame, stompOffset, true, this.dir == 1);
                }
                drawPart(g, this.baseX, this.posY, legFrames[this.frameIndex], legOffsets[this.frameIndex]);
                drawFrame(g, chompFrame, chompOffset, this.dir == 1);
                return;
            case 7:
                // State 7 has no phases; both spit pieces are drawn on every frame while visible.
                drawParts(g, spitFrames, spitOffsets);
                return;
            case 8:
                drawDeath(g);
                return;
            case 9:
                drawBurst(g);
                return;
            case 10:
                drawWarp(g);
                return;
            case 11:
                // States 11 and 12 draw one fixed frame; only carryEntities changes their
                // position.
                drawFrame(g, fallFrame, fallOffset, false);
                return;
            case 12:
                drawFrame(g, wallFrame, wallOffset, false);
                return;
            case 13:
                drawTrail(g);
                return;
            case 14:
                drawGrid(g, wingFrames);
                return;
            case 15:
                drawGrid(g, tumbleFrames);
                break;
        }
    }

    /**
     * Runs one step for the current state. Each handler expects the phase numbers set by the same
     * state's setup; for example state 1 starts in phase 2, which only tickRise handles.
     */
    public final void tick() {
        if (this.done) {
            return;
        }
        switch (this.state) {
            case 0:
                tickFall();
                break;
            case 1:
                tickRise();
                break;
            case 2:
                tickBite();
                break;
            case 3:
                tickChomp();
                break;
            case 5:
            case 6:
                tickSprint();
                break;
            case 4:
                tickClimb();
                break;
            case 7:
                pushEntities();
                break;
            case 8:
                tickDie();
                break;
            case 9:
                tickSpark();
                break;
            case 10:
                tickTurn();
                break;
            case 11:
            case 12:
                carryEntities();
                break;
            case 13:
                tickMove();
                break;
            case 14:
            case 15:
                tickAttack();
                break;
        }
    }

    /**
     * Either argument may be null to keep the current values; hitBox is filled in place, not
     * replaced.
     */
    private void setRanges(short[] range, short[] frame) {
        if (range != null) {
            this.rangeUp = range[0];
            this.rangeDown = range[1];
        }
        if (frame != null) {
            this.hitBox[0] = frame[0];
            this.hitBox[1] = frame[1];
            this.hitBox[2] = frame[2];
            this.hitBox[3] = frame[3];
        }
    }

    /**
     * State 0 starts hidden with a blinking edge marker in phase 0, then rolls across the screen
     * in phase 1.
     */
    private void enterIdle() {
        setRanges(startOffset, startFrame);
        this.damage = idleTime;
        setPhase((byte) 0);
    }

    /**
     * State 1 blinks a marker for 12 ticks, drops the body onto posY while hitting sprites, then
     * flickers out.
     */
    private void enterFall() {
        setRanges(startOffset, startFrame);
        this.damage = walkTime;
        // Raises the body so that posY + yOffset equals swayOffset + 8, a quarter of the 32-pixel
        // shadow height. The drop phase then adds 24 per tick until yOffset reaches 0. With posY
        // 100 and swayOffset 0, yOffset starts at -92 and lands in four ticks.
        this.yOffset = -(this.posY - this.game.swayOffset - (shadowFrame[3] >> 2));
        this.leftX = (short) this.posX;
        this.topY = (short) this.posY;
        setPhase((byte) 2);
    }

    /**
     * State 2 counts down and drops exactly like state 1 in phases 22 and 23, then rolls off
     * screen in phase 24 instead of flickering out.
     */
    private void enterRise() {
        setRanges(startOffset, startFrame);
        this.damage = fleeTime;
        this.yOffset = -(this.posY - this.game.swayOffset - (shadowFrame[3] >> 2));
        this.leftX = (short) this.posX;
        this.topY = (short) this.posY;
        setPhase((byte) 22);
    }

    /**
     * State 3 drops a shape onto posY, then breaks it into four drifting pieces in phase 7.
     */
    private void enterBite() {
        setRanges(stepOffset, crawlFrames[0]);
        this.damage = hopTime;
        // wheelFrames[0] is 32 high, giving 8; with posY 100 and swayOffset 0, yOffset starts at
        // -92 and reaches 0 after four 24-pixel steps.
        this.yOffset = -(this.posY - this.game.swayOffset - (wheelFrames[0][3] >> 2));
        setPath(pauseOffset, false);
        setPhase((byte) 5);
    }

    /**
     * State 4 follows state 3's pattern with smaller frames and phases 19 to 21, breaking into
     * three pieces.
     */
    private void enterChomp() {
        setRanges(stepOffset, crawlFrames[1]);
        this.damage = hopTime;
        // wheelFrames[1] is 15 high, giving 3; with posY 100 and swayOffset 0, yOffset starts at
        // -97 and needs five 24-pixel steps (-73, -49, -25, -1, then clamped to 0).
        this.yOffset = -(this.posY - this.game.swayOffset - (wheelFrames[1][3] >> 2));
        setPath(pauseOffset, false);
        setPhase((byte) 19);
    }

    /**
     * States 5 and 6 sweep in diagonally from above toward the landing point and hit the first
     * sprite they meet; only their range, box, drawn frame and damage differ.
     */
    private void enterClimb() {
        if (this.state == 5) {
            setRanges(climbOffset, climbFrame);
            this.damage = climbTime;
        } else if (this.state == 6) {
            setRanges(sprintOffset, sprintFrame);
            this.damage = sprintTime;
        }

        // Mirrors the box about posX for dir 1: climbFrame's 0 to 28 becomes -28 to 0, matching
        // the flipped draw.
        if (this.dir == 1) {
            this.hitBox[0] = -(this.hitBox[0] + this.hitBox[2]);
        }

        this.baseX = this.posX;
        // frame serves as a step count of 4 here before setPhase(8) zeroes it. With 18 per step,
        // yOffset starts at -72 and posX 144 pixels back from baseX, so tickSprint's four steps of
        // +18 and 36 pixels end exactly at baseX with yOffset 0.
        this.frame = 4;
        this.yOffset = -(this.frame * 18);

        // dir 0 starts to the right of baseX and travels left, dir 1 the reverse. The marker is
        // placed 20 pixels in from the side the sweep comes from, measured from scrollX + 176 or
        // from scrollX.
        if (this.dir == 0) {
            this.posX = this.baseX + this.frame * 36;
            this.leftX = (short) (this.game.scrollX + 176 - 20);
        } else {
            this.posX = this.baseX - this.frame * 36;
            this.leftX = (short) (this.game.scrollX + 20);
        }
        // The marker's height is fixed relative to swayOffset and does not depend on posY.
        this.topY = (short) (this.game.swayOffset + 55);

        // The {0, 1} path alternates the leg frame on each tick.
        setPath(ropeOffset, false);
        setPhase((byte) 8);
    }

    /**
     * State 7 only sets its range and box: it has no phase or timer, and pushEntities never sets
     * done.
     */
    private void enterDie() {
        if (this.state == 7) {
            setRanges(dieOffset, dieFrame);
        }
    }

    /**
     * State 8 waits in phase 11 until catchEntities catches the slot 0 sprite, then breaks into
     * three pieces.
     */
    private void enterWarp() {
        setRanges(warpOffset, warpFrame);
        setPhase((byte) 11);
    }

    /**
     * State 9 waits in phase 13 the same way, then breaks into four pieces in phase 14.
     */
    private void enterSpark() {
        setRanges(sparkOffset, sparkFrame);
        setPhase((byte) 13);
    }

    /**
     * State 10 waits in phase 15, then breaks into six pieces in phase 16.
     */
    private void enterTurn() {
        setRanges(turnOffset, turnFrame);
        setPhase((byte) 15);
    }

    /**
     * States 11 and 12 set how far they can be carried, 36 or 24 pixels, and spawn their pickup
     * once at start.
     */
    private void enterBurst() {
        if (this.state == 11) {
            setRanges(jumpTimings, jumpFrame);
            this.pushDistance = 36;
        } else if (this.state == 12) {
            setRanges(flashOffset, flashFrame);
            this.pushDistance = 24;
        }
        // The pickup is kept so carryEntities can mark it ready when pushDistance runs out.
        this.pickup = this.game.spawnProjectile(this.state, this.posX, this.posY - 1);
    }

    /**
     * Lays out the state 13 area: the slanted box's bottom-left corner lies segments rows of 16
     * below and to the left of posX, posY, so its top edge starts at posX. With segments 2, cols
     * 3, posX 100 and posY 50, hitBox becomes {68, 82, 48, 32}.
     */
    private void setupBody(short segments, short cols) {
        this.segments = segments;
        this.cols = cols;

        this.hitBox[0] = this.posX - this.segments * 16;
        this.hitBox[1] = this.posY + this.segments * 16;
        this.hitBox[2] = this.cols * 16;
        this.hitBox[3] = this.segments * 16;

        // Two trail rows 2 pixels inside the area; the lower row at bottomY sits left of the upper
        // one by the distance between them, following the slant. With segments 2 and posY 50, topY
        // 52 and bottomY 78 put rightX 26 left of leftX.
        this.leftX = (short) (this.posX + 2);
        this.topY = (short) (this.posY + 2);
        this.bottomY = (short) (this.topY + this.segments * 16 - 2 - 4);
        this.rightX = (short) (this.leftX - (this.bottomY - this.topY));
    }

    /**
     * Lays out states 14 and 15: the box is 7 shorter than segments rows of 16 and 24 wider than
     * cols columns, with 12 of that on the left.
     */
    private void setupTail(short segments, short cols) {
        this.segments = segments;
        this.cols = cols;

        // With segments 2, cols 1 and posX 100, hitBox[3] is 25, hitBox[0] is 63 and the width 40;
        // at the top edge, y equal to posY, the box spans x 88 to 128.
        this.hitBox[3] = this.segments * 16 - 9 + 2;
        this.hitBox[0] = this.posX - this.hitBox[3] - 12;
        this.hitBox[1] = this.posY + this.hitBox[3];
        this.hitBox[2] = this.cols * 16 + 24;

        this.damage = chaseTime;
        setPath(pathSteps, false);
    }

    /**
     * Picks the starting entry, at random if asked, and loads frameIndex without advancing, so the
     * first advancePath reads that same entry again. Every call here passes false.
     */
    private void setPath(short[] path, boolean random) {
        this.path = path;
        if (random) {
            this.pathIndex = (short) (ResourceLoader.nextPositiveInt() % this.path.length);
        } else {
            this.pathIndex = 0;
        }
        this.frameIndex = this.path[this.pathIndex];
    }

    /**
     * Wraps pathIndex before reading, so a path of length n repeats every n calls; the two-entry
     * paths therefore alternate 0 and 1.
     */
    private void advancePath() {
        if (this.pathIndex >= this.path.length) {
            this.pathIndex = 0;
        }
        this.frameIndex = this.path[this.pathIndex];
        this.pathIndex++;
    }

    /**
     * Records the phase and applies its entry settings: zeroing frame, switching the two draw
     * gates, requesting a sway mode from the game, or laying out piece coordinates from posX and
     * posY. Phases 11, 13, 15 and unlisted values change nothing beyond phase.
     */
    private void setPhase(byte phase) {
        this.phase = phase;
        switch (this.phase) {
            // Hides the body and places the blinking marker 10 pixels in from the screen side the
            // roll enters from: the left for dir 1, the right for dir 0.
            case 0:
                this.visible = false;
                this.drawing = false;
                this.frame = 0;
                if (this.dir == 1) {
                    this.leftX = (short) (this.game.scrollX + 10);
                    this.topY = (short) this.posY;
                } else {
                    this.leftX = (short) (this.game.scrollX + 176 - 11);
                    this.topY = (short) this.posY;
                }
                this.game.setSwayMode((byte) 1);
                return;
            case 1:
                this.visible = true;
                this.drawing = true;
                this.frame = 0;
                this.game.setSwayMode((byte) 2);
                return;
            // Body hidden while drawing stays true, so the ground shadow shows during the
            // countdown.
            case 2:
                this.frame = 0;
                this.visible = false;
                this.drawing = true;
                return;
            case 3:
                this.visible = true;
                return;
            case 4:
                this.frame = 0;
                return;
            // Shared start of states 3 and 4: zero the count, hide the body, keep the shadow.
            case 5:
            case 19:
                this.frame = 0;
                this.visible = false;
                this.drawing = true;
                this.game.setSwayMode((byte) 3);
                return;
            case 6:
            case 20:
                this.visible = true;
                return;
            // Places the four pieces of state 3 around the landing point; drawing goes false so
            // the spin shadow disappears.
            case 7:
                this.frame = 0;
                this.drawing = false;
                this.leftX = (short) (this.posX - 14);
                this.topY = (short) (this.posY - 20);
                this.rightX = (short) (this.posX + 6);
                this.bottomY = (short) (this.posY - 19);
                this.tailX = (short) (this.posX + 2);
                this.tailY = (short) (this.posY - 1);
                this.tail2X = (short) (this.posX - 9);
                this.tail2Y = (short) (this.posY - 1);
                return;
            case 8:
                this.frame = 0;
                this.visible = false;
                this.drawing = true;
                return;
            case 9:
                this.visible = true;
                return;
            // drawing goes false so the legs vanish while the body blinks out.
            case 10:
                this.frame = 0;
                this.drawing = false;
                return;
            case 11:
                return;
            // Places the three pieces of state 8; phases 14, 16 and 21 do the same for states 9,
            // 10 and 4 with their own piece counts.
            case 12:
                this.frame = 0;
                this.leftX = (short) (this.posX - 21);
                this.topY = (short) (this.posY - 18);
                this.rightX = (short) (this.posX - 17);
                this.bottomY = (short) (this.posY - 32);
                this.tailX = (short) (this.posX - 1);
                this.tailY = (short) (this.posY - 39);
                return;
            case 13:
                return;
            case 14:
                this.frame = 0;
                this.leftX = (short) (this.posX - 8);
                this.topY = (short) (this.posY - 16);
                this.rightX = (short) (this.posX - 12);
                this.bottomY = (short) (this.posY - 28);
                this.tailX = (short) (this.posX - 1);
                this.tailY = (short) (this.posY - 33);
                this.tail2X = (short) (this.posX - 16);
                this.tail2Y = (short) (this.posY - 13);
                return;
            case 15:
                return;
            case 16:
                this.frame = 0;
                this.leftX = (short) (this.posX - 24);
                this.topY = (short) (this.posY - 21);
                this.rightX = (short) (this.posX - 24);
                this.bottomY = (short) (this.posY - 24);
                this.tailX = (short) (this.posX - 23);
                this.tailY = (short) (this.posY - 40);
                this.tail2X = (short) (this.posX - 6);
                this.tail2Y = (short) (this.posY - 25);
                this.tail3X = (short) (this.posX - 11);
                this.tail3Y = (short) (this.posY - 49);
                this.tail4X = (short) (this.posX + 11);
                this.tail4Y = (short) (this.posY - 33);
                return;
            case 21:
                this.frame = 0;
                this.drawing = false;
                this.leftX = (short) (this.posX - 14);
                this.topY = (short) (this.posY - 12);
                this.rightX = (short) (this.posX + 3);
                this.bottomY = (short) (this.posY - 12);
                this.tailX = (short) (this.posX + 2);
                this.tailY = (short) (this.posY - 3);
                return;
            case 22:
                this.frame = 0;
                this.visible = false;
                this.drawing = true;
                return;
            case 23:
                this.visible = true;
                return;
            // Shows body and shadow and zeroes frame, which drawBody uses for rotation.
            case 24:
                this.visible = true;
                this.drawing = true;
                this.frame = 0;
                this.game.setSwayMode((byte) 2);
                return;
            default:
                return;
        }
    }

    /**
     * Ignores both draw gates; only flag decides. Flipping mirrors about x: stompFrame (21 wide)
     * with offset -10 spans x - 10 to x + 11 unflipped and x - 11 to x + 10 flipped.
     */
    private void drawPartIf(Graphics g, int x, int y, short[] frame, short[] offset, boolean flag, boolean flip) {
        if (!flag) {
            return;
        }

        int drawX;
        int transform;
        if (!flip) {
            drawX = x + offset[0] - this.game.scrollX;
            transform = ResourceLoader.transformNone;
        } else {
            drawX = x - (offset[0] + frame[2]) - this.game.scrollX;
            transform = ResourceLoader.transformFlipX;
        }
        int drawY = y + offset[1] + this.game.swayOffset;

        ResourceLoader.drawTransformed(g, this.sheet, frame[0], frame[1], frame[2], frame[3], drawX, drawY, transform);
    }

    /**
     * Draws at posX plus offset, moved by yOffset; flipping mirrors about posX the same way
     * drawPartIf mirrors about x.
     */
    private void drawFrame(Graphics g, short[] frame, short[] offset, boolean flip) {
        if (!this.visible) {
            return;
        }

        int drawX;
        int transform;
        if (!flip) {
            drawX = this.posX + offset[0] - this.game.scrollX;
            transform = ResourceLoader.transformNone;
        } else {
            drawX = this.posX - (offset[0] + frame[2]) - this.game.scrollX;
            transform = ResourceLoader.transformFlipX;
        }
        int drawY = this.posY + offset[1] + this.yOffset + this.game.swayOffset;

        ResourceLoader.drawTransformed(g, this.sheet, frame[0], frame[1], frame[2], frame[3], drawX, drawY, transform);
    }

    /**
     * x and y are the frame's top-left in world space, with no offset added; flip only mirrors the
     * image, not its position. Every call in this class passes false.
     */
    private void drawAt(Graphics g, short x, short y, short[] frame, boolean flip) {
        if (!this.visible) {
            return;
        }

        int cx = x - this.game.scrollX;
        int cy = y + this.game.swayOffset;

        if (!flip) {
            ResourceLoader.drawTransformed(g, this.sheet, frame[0], frame[1], frame[2], frame[3], cx, cy, ResourceLoader.transformNone);
            return;
        }

        ResourceLoader.drawTransformed(g, this.sheet, frame[0], frame[1], frame[2], frame[3], cx, cy, ResourceLoader.transformFlipX);
    }

    /**
     * Draws one frame per pair up to the shorter array, and ignores yOffset.
     */
    private void drawParts(Graphics g, short[][] frames, short[][] offsets) {
        if (!this.visible) {
            return;
        }

        int count = frames.length <= offsets.length ? frames.length : offsets.length;
        for (int i = 0; i < count; i++) {
            int drawX = this.posX + offsets[i][0] - this.game.scrollX;
            int drawY = this.posY + offsets[i][1] + this.game.swayOffset;
            ResourceLoader.drawTransformed(g, this.sheet,
                    frames[i][0], frames[i][1], frames[i][2], frames[i][3],
                    drawX, drawY, ResourceLoader.transformNone);
        }
    }

    /**
     * Gated by drawing rather than visible and ignores yOffset, so shadows and legs stay on the
     * ground while the body above them moves.
     */
    private void drawPart(Graphics g, int x, int y, short[] frame, short[] offset) {
        if (!this.drawing) {
            return;
        }

        int drawX = x + offset[0] - this.game.scrollX;
        int drawY = y + offset[1] + this.game.swayOffset;
        ResourceLoader.drawTransformed(g, this.sheet, frame[0], frame[1], frame[2], frame[3], drawX, drawY, ResourceLoader.transformNone);
    }

    /**
     * Turns the square 32 by 32 shadowFrame a quarter turn per tick: frame & 3 picks the step, so
     * frame 5 gives step 1, drawn at 90 for dir 0 and 270 for dir 1.
     */
    private void drawBody(Graphics g) {
        if (!this.visible) {
            return;
        }

        int cycle = this.frame & 3;
        int drawX = this.posX + bodyOffset[0] - this.game.scrollX;
        int drawY = this.posY + bodyOffset[1] + this.yOffset + this.game.swayOffset;

        // The rotation direction follows the movement direction
        int transform = 0;
        if (this.dir == 0) {
            if (cycle == 0) {
                transform = ResourceLoader.transformNone;
            } else if (cycle == 1) {
                transform = ResourceLoader.transform90;
            } else if (cycle == 2) {
                transform = ResourceLoader.transform180;
            } else {
                transform = ResourceLoader.transform270;
            }
        } else {
            if (cycle == 0) {
                transform = ResourceLoader.transformNone;
            } else if (cycle == 1) {
                transform = ResourceLoader.transform270;
            } else if (cycle == 2) {
                transform = ResourceLoader.transform180;
            } else {
                transform = ResourceLoader.transform90;
            }
        }

        ResourceLoader.drawTransformed(g, this.sheet, shadowFrame[0], shadowFrame[1], shadowFrame[2], shadowFrame[3], drawX, drawY, transform);
    }

    /**
     * Always draws the ground shadow first, then the blinking marker in phase 2 or the body in
     * phases 3 and 4, where drawFrame's visible gate does the flickering.
     */
    private void drawIdle(Graphics g) {
        drawPart(g, this.posX, this.posY, tailFrame, tailOffset);
        if (this.phase == 2) {
            boolean show = (this.frame & 1) == 0;
            drawPartIf(g, this.leftX, this.topY, hitFrame, hitOffset, show, false);
            return;
        }
        drawFrame(g, shadowFrame, bodyOffset, false);
    }

    /**
     * Like drawIdle for phases 22 and 23, but phase 24 uses the rotating drawBody while the body
     * rolls.
     */
    private void drawRise(Graphics g) {
        drawPart(g, this.posX, this.posY, tailFrame, tailOffset);
        if (this.phase == 22) {
            boolean show = (this.frame & 1) == 0;
            drawPartIf(g, this.leftX, this.topY, hitFrame, hitOffset, show, false);
            return;
        }
        if (this.phase == 23) {
            drawFrame(g, shadowFrame, bodyOffset, false);
            return;
        }
        if (this.phase == 24) {
            drawBody(g);
        }
    }

    /**
     * Nothing extra is drawn in phase 5; phase 6 draws the whole dropping shape and phase 7 its
     * four pieces.
     */
    private void drawBite(Graphics g) {
        if (this.phase == 6) {
            drawFrame(g, wheelFrames[0], wheelOffsets[0], false);
            return;
        }
        if (this.phase == 7) {
            drawAt(g, this.leftX, this.topY, wheelFrames[1], false);
            drawAt(g, this.rightX, this.bottomY, wheelFrames[2], false);
            drawAt(g, this.tailX, this.tailY, wheelFrames[3], false);
            drawAt(g, this.tail2X, this.tail2Y, wheelFrames[4], false);
        }
    }

    private void drawChomp(Graphics g) {
        if (this.phase == 20) {
            drawFrame(g, wheelFrames[1], wheelOffsets[1], false);
            return;
        }
        if (this.phase == 21) {
            drawAt(g, this.leftX, this.topY, wheelFrames[2], false);
            drawAt(g, this.rightX, this.bottomY, wheelFrames[3], false);
            drawAt(g, this.tailX, this.tailY, wheelFrames[4], false);
        }
    }

    /**
     * Phase 11 draws the whole shape at posX, posY; phase 12 draws the three pieces from their own
     * coordinates.
     */
    private void drawDeath(Graphics g) {
        if (this.phase == 11) {
            drawFrame(g, deathFrames[0], deathOffset, false);
            return;
        }
        if (this.phase == 12) {
            drawAt(g, this.leftX, this.topY, deathFrames[1], false);
            drawAt(g, this.rightX, this.bottomY, deathFrames[2], false);
            drawAt(g, this.tailX, this.tailY, deathFrames[3], false);
        }
    }

    private void drawBurst(Graphics g) {
        if (this.phase == 13) {
            drawParts(g, burstFrames, burstOffsets);
            return;
        }
        if (this.phase == 14) {
            drawAt(g, this.leftX, this.topY, burstFrames[2], false);
            drawAt(g, this.rightX, this.bottomY, burstFrames[3], false);
            drawAt(g, this.tailX, this.tailY, burstFrames[4], false);
            drawAt(g, this.tail2X, this.tail2Y, burstFrames[5], false);
        }
    }

    private void drawWarp(Graphics g) {
        if (this.phase == 15) {
            drawFrame(g, bodyFrames[0], chainOffset, false);
            return;
        }
        if (this.phase == 16) {
            drawAt(g, this.leftX, this.topY, bodyFrames[1], false);
            drawAt(g, this.rightX, this.bottomY, bodyFrames[2], false);
            drawAt(g, this.tailX, this.tailY, bodyFrames[3], false);
            drawAt(g, this.tail2X, this.tail2Y, bodyFrames[4], false);
            drawAt(g, this.tail3X, this.tail3Y, bodyFrames[5], false);
            drawAt(g, this.tail4X, this.tail4Y, bodyFrames[6], false);
        }
    }

    /**
     * Draws cols - 1 marks per row, 16 apart, so cols of 1 or less draws none; tickMove moving
     * leftX makes the marks crawl.
     */
    private void drawTrail(Graphics g) {
        for (int i = 0; i < this.cols - 1; i++) {
            drawAt(g, (short) (this.leftX + i * 16), this.topY, trailFrame, false);
            drawAt(g, (short) (this.rightX + i * 16), this.bottomY, trailFrame, false);
        }
    }

    /**
     * Tiles segments rows by cols columns of 16, each row shifted 16 further left to follow the
     * slant; every tile uses frames[frameIndex], so they all change together.
     */
    private void drawGrid(Graphics g, short[][] frames) {
        int baseX = this.posX - 3;
        int baseY = this.posY - 9;
        for (int row = 0; row < this.segments; row++) {
            for (int col = 0; col < this.cols; col++) {
                int x = baseX + (col - row) * 16;
                int y = baseY + row * 16;
                drawAt(g, (short) x, (short) y, frames[this.frameIndex], false);
            }
        }
    }

    /**
     * State 7 blocks every non-enabled sprite that overlaps it, slot 1 included: all three
     * branches do the same range check and alignEntity.
     */
    private void pushEntities() {
        Sprite sprite = null;
        for (int i = 0; i < this.game.actors.length; i++) {
            if ((sprite = this.game.actors[i]) != null && !sprite.enabled) {
                if (i == 0) {
                    if (inRange(sprite)) {
                        alignEntity(sprite);
                    }
                } else if (i == 1) {
                    if (inRange(sprite)) {
                        alignEntity(sprite);
                    }
                } else if (inRange(sprite)) {
                    alignEntity(sprite);
                }
            }
        }
    }

    /**
     * States 11 and 12 block sprites like state 7 but skip slot 1, and the slot 0 sprite may move
     * them before it is pushed out.
     */
    private void carryEntities() {
        Sprite sprite = null;
        for (int i = 0; i < this.game.actors.length; i++) {
            if ((sprite = this.game.actors[i]) != null && !sprite.enabled) {
                if (i == 0) {
                    if (inRange(sprite)) {
                        // Slot 0 moves the actor only with direction 1, priority 2 and x different
                        // from prevX. Each such tick moves it 2 pixels, so state 11's 36
                        // lasts 18 ticks and state 12's 24 lasts 12. At zero, the pickup spawned on
                        // entry is marked ready.
                        if (this.pushDistance > 0 && sprite.direction == 1 && sprite.priority == 2 && sprite.prevX != sprite.x) {
                            this.posX += 2;
                            this.pushDistance -= 2;
                            if (this.pushDistance <= 0) {
                                this.pushDistance = 0;
                                if (this.pickup != null) {
                                    this.pickup.ready = true;
                                }
                            }
                        }
                        alignEntity(sprite);
                    }
                } else if (i != 1) {
                    if (inRange(sprite)) {
                        alignEntity(sprite);
                    }
                }
            }
        }
    }

    /**
     * State 0: phase 0 counts 12 ticks with the marker blinking and switches on the 13th; phase 1
     * moves 16 pixels per tick, hitting sprites before each move, until the body is wholly off
     * screen.
     */
    private void tickFall() {
        if (this.phase == 0) {
            if (this.frame < 12) {
                this.frame++;
            } else {
                setPhase((byte) 1);
            }
            return;
        }
        if (this.phase == 1) {
            // leftEdge holds posX - 16 and rightEdge adds the 32-pixel width. dir 1 ends once
            // leftEdge is past scrollX + 176, and dir 0 once rightEdge is before scrollX, so the
            // whole body is beyond that bound.
            int leftEdge = this.posX + bodyOffset[0];
            int rightEdge = leftEdge + shadowFrame[2];
            if (this.dir == 1 && leftEdge > this.game.scrollX + 176) {
                this.visible = false;
                this.drawing = false;
                this.done = true;
                this.game.setSwayMode((byte) 3);
                this.game.decrementPending();
            } else if (this.dir == 0 && rightEdge < this.game.scrollX) {
                this.visible = false;
                this.drawing = false;
                this.done = true;
                this.game.setSwayMode((byte) 3);
                this.game.decrementPending();
            } else {
                hopEntities((byte) 1, (byte) 2);
                if (this.dir == 1) {
                    this.posX += 16;
                } else {
                    this.posX -= 16;
                }
            }
            // frame only feeds parity and frame & 3 here, so resetting it before the int limit
            // keeps it from overflowing.
            this.frame++;
            if (this.frame > 2147483637) {
                this.frame = 0;
            }
        }
    }

    /**
     * State 1: 12-tick countdown in phase 2, drop in phase 3, six-tick flicker in phase 4, then
     * done.
     */
    private void tickRise() {
        if (this.phase == 2) {
            if (this.frame < 12) {
                this.frame++;
            } else {
                setPhase((byte) 3);
            }
            return;
        }
        // nudgeEntities runs on every drop tick, the landing tick included; because inRange adds
        // yOffset to the box, sprites are only reached once the shape has come down to them.
        if (this.phase == 3) {
            this.yOffset += 24;
            if (this.yOffset >= 0) {
                this.yOffset = 0;
            }
            nudgeEntities((byte) 1, (byte) 2);
            if (this.yOffset == 0) {
                setPhase((byte) 4);
                this.game.setSwayMode((byte) 3);
            }
        } else if (this.phase == 4) {
            // Frames 0 to 5 turn both gates on for even frames only, so body and shadow show on
            // three of six ticks; frame 6 ends the state.
            if (this.frame < 6) {
                this.visible = (this.frame & 1) == 0;
                this.drawing = this.visible;
                this.frame++;
            } else {
                this.visible = false;
                this.drawing = false;
                this.done = true;
                this.game.decrementPending();
            }
        }
    }

    /**
     * State 2 repeats state 1's countdown and drop in phases 22 and 23, then rolls like state 0 in
     * phase 24.
     */
    private void tickBite() {
        if (this.phase == 22) {
            if (this.frame < 12) {
                this.frame++;
            } else {
                setPhase((byte) 23);
            }
            return;
        }
        if (this.phase == 23) {
            this.yOffset += 24;
            if (this.yOffset >= 0) {
                this.yOffset = 0;
            }
            nudgeEntities((byte) 1, (byte) 2);
            // setPhase(24) already requests sway mode 2; the request after it leaves mode 1 as the
            // last one on landing.
            if (this.yOffset == 0) {
                setPhase((byte) 24);
                this.game.setSwayMode((byte) 1);
            }
        } else if (this.phase == 24) {
            int leftEdge = this.posX + bodyOffset[0];
            int rightEdge = leftEdge + shadowFrame[2];
            if (this.dir == 1 && leftEdge > this.game.scrollX + 176) {
                this.visible = false;
                this.drawing = false;
                this.done = true;
                this.game.setSwayMode((byte) 3);
                this.game.decrementPending();
            } else if (this.dir == 0 && rightEdge < this.game.scrollX) {
                this.visible = false;
                this.drawing = false;
                this.done = true;
                this.game.setSwayMode((byte) 3);
                this.game.decrementPending();
            } else {
                hopEntities((byte) 1, (byte) 2);
                if (this.dir == 1) {
                    this.posX += 16;
                } else {
                    this.posX -= 16;
                }
            }
            this.frame++;
            if (this.frame > 2147483637) {
                this.frame = 0;
            }
        }
    }

    /**
     * State 3: countdown in phase 5, drop in phase 6, four drifting pieces for eight ticks in
     * phase 7. advancePath runs on every tick so the spin shadow keeps alternating.
     */
    private void tickChomp() {
        if (this.phase == 5) {
            if (this.frame < 12) {
                this.frame++;
            } else {
                setPhase((byte) 6);
            }
        } else if (this.phase == 6) {
            this.yOffset += 24;
            if (this.yOffset >= 0) {
                this.yOffset = 0;
            }
            nudgeEntities((byte) 1, (byte) 2);
            if (this.yOffset == 0) {
                // The marker is added at the landing point before setPhase(7), which takes the
                // piece positions from the same posX and posY.
                this.game.addMarker(this.posX, this.posY);
                setPhase((byte) 7);
            }
        } else if (this.phase == 7) {
            // Each piece has its own x step while all share fallCurve's y steps; after three ticks
            // topY has moved 0 - 3 - 2 = -5, and after all eight it ends 5 below its start.
            if (this.frame < 8) {
                this.leftX--;
                this.rightX += 2;
                this.tailX += 3;
                this.tail2X -= 2;
                this.topY += fallCurve[this.frame];
                this.bottomY += fallCurve[this.frame];
                this.tailY += fallCurve[this.frame];
                this.tail2Y += fallCurve[this.frame];
                this.visible = (this.frame & 1) == 0;
                this.frame++;
            } else {
                this.visible = false;
                this.drawing = false;
                this.done = true;
                this.game.decrementPending();
            }
        }
        advancePath();
    }

    /**
     * State 4 works like tickChomp with phases 19 to 21 and three pieces.
     */
    private void tickClimb() {
        if (this.phase == 19) {
            if (this.frame < 12) {
                this.frame++;
            } else {
                setPhase((byte) 20);
            }
        } else if (this.phase == 20) {
            this.yOffset += 24;
            if (this.yOffset >= 0) {
                this.yOffset = 0;
            }
            nudgeEntities((byte) 1, (byte) 2);
            if (this.yOffset == 0) {
                this.game.addMarker(this.posX, this.posY);
                setPhase((byte) 21);
            }
        } else if (this.phase == 21) {
            if (this.frame < 8) {
                this.leftX -= 2;
                this.rightX += 3;
                this.tailX += 3;
                this.topY += fallCurve[this.frame];
                this.bottomY += fallCurve[this.frame];
                this.tailY += fallCurve[this.frame];
                this.visible = (this.frame & 1) == 0;
                this.frame++;
            } else {
                this.visible = false;
                this.drawing = false;
                this.done = true;
                this.game.decrementPending();
            }
        }
        advancePath();
    }

    /**
     * States 5 and 6: 12-tick countdown in phase 8, diagonal sweep in phase 9, then a six-tick
     * blink in phase 10 before finishing.
     */
    private void tickSprint() {
        if (this.phase == 8) {
            if (this.frame < 12) {
                this.frame++;
            } else {
                setPhase((byte) 9);
            }
        } else if (this.phase == 9) {
            // Each tick closes 18 of yOffset and 36 of x, which with enterClimb's start takes four
            // ticks; attackEntities can end the sweep early by switching to phase 10.
            this.yOffset += 18;
            if (this.dir == 0) {
                this.posX -= 36;
            } else {
                this.posX += 36;
            }
            if (this.yOffset >= 0) {
                this.yOffset = 0;
            }
            attackEntities((byte) 3, (byte) 0);
            if (this.yOffset == 0) {
                setPhase((byte) 10);
            }
        } else if (this.phase == 10) {
            if (this.frame < 6) {
                // In this phase the body shows on odd frames 1, 3 and 5.
                this.visible = (this.frame & 1) != 0;
                this.frame++;
            } else {
                this.visible = false;
                this.drawing = false;
                this.done = true;
                this.game.decrementPending();
            }
        }
        advancePath();
    }

    /**
     * State 8: phase 11 waits for catchEntities to switch to phase 12; then three pieces drift for
     * eight ticks in the x direction catchEntities chose.
     */
    private void tickDie() {
        if (this.phase == 11) {
            catchEntities((byte) 12, true, (byte) 0);
            return;
        }
        if (this.phase == 12) {
            if (this.frame < 8) {
                // dir 1 means posX was at or right of the caught sprite, so the pieces move right,
                // away from it.
                if (this.dir == 1) {
                    this.leftX += 2;
                    this.rightX += 4;
                    this.tailX += 3;
                } else {
                    this.leftX -= 2;
                    this.rightX -= 4;
                    this.tailX -= 3;
                }
                // Only the rightX and tailX pieces move vertically; the leftX piece keeps its
                // height.
                this.bottomY += fallCurve[this.frame];
                this.tailY += riseCurve[this.frame];
                this.visible = (this.frame & 1) == 0;
                this.frame++;
            } else {
                // Only done is set here; unlike states 0 to 6, game.decrementPending is not called.
                this.visible = false;
                this.done = true;
            }
        }
    }

    /**
     * State 9: same pattern as state 8 with four pieces.
     */
    private void tickSpark() {
        if (this.phase == 13) {
            catchEntities((byte) 14, true, (byte) 0);
            return;
        }
        if (this.phase == 14) {
            if (this.frame < 8) {
                if (this.dir == 1) {
                    this.leftX += 3;
                    this.rightX += 5;
                    this.tailX += 5;
                    this.tail2X += 4;
                } else {
                    this.leftX -= 3;
                    this.rightX -= 5;
                    this.tailX -= 5;
                    this.tail2X -= 4;
                }
                // bottomY and tail2Y follow fallCurve and tailY riseCurve; topY stays fixed.
                this.bottomY += fallCurve[this.frame];
                this.tailY += riseCurve[this.frame];
                this.tail2Y += fallCurve[this.frame];
                this.visible = (this.frame & 1) == 0;
                this.frame++;
            } else {
                this.visible = false;
                this.done = true;
            }
        }
    }

    /**
     * State 10: same pattern with six pieces.
     */
    private void tickTurn() {
        if (this.phase == 15) {
            catchEntities((byte) 16, true, (byte) 2);
            return;
        }
        if (this.phase == 16) {
            if (this.frame < 8) {
                if (this.dir == 1) {
                    this.leftX++;
                    this.rightX -= 2;
                    this.tailX--;
                    this.tail2X += 3;
                    this.tail3X += 2;
                    this.tail4X += 3;
                } else {
                    this.leftX--;
                    this.rightX -= 3;
                    this.tailX -= 2;
                    this.tail2X++;
                    this.tail3X -= 2;
                    this.tail4X += 2;
                }

                // The five moving pieces mix the three curves, so over eight ticks they drop 28,
                // 19 or 5 pixels; topY stays fixed.
                this.bottomY += bounceCurve[this.frame];
                this.tailY += riseCurve[this.frame];
                this.tail2Y += riseCurve[this.frame];
                this.tail3Y += fallCurve[this.frame];
                this.tail4Y += bounceCurve[this.frame];

                this.visible = (this.frame & 1) == 0;
                this.frame++;
            } else {
                this.visible = false;
                this.done = true;
            }
        }
    }

    /**
     * State 13 moves each non-enabled sprite (slot 1 excepted) and each active effect whose anchor
     * lies in the slanted area one pixel per tick in dir, then advances the trail animation.
     */
    private void tickMove() {
        Sprite sprite = null;
        for (int i = 0; i < this.game.actors.length; i++) {
            if ((sprite = this.game.actors[i]) != null && !sprite.enabled) {
                if (i == 0) {
                    byte priority = sprite.priority;
                    // Slot 0 ignores priorities 7 and 10 and is cast to BattleActor for
                    // clampPosition, so that slot must hold one.
                    if (priority != 7 && priority != 10 && overlapsBox(sprite)) {
                        if (this.dir == 1) {
                            sprite.move(1, 0);
                        } else {
                            sprite.move(-1, 0);
                        }
                        ((BattleActor) sprite).clampPosition();
                    }
                } else if (i != 1) {
                    byte priority = sprite.priority;
                    if (priority != 4 && priority != 5 && overlapsBox(sprite)) {
                        if (this.dir == 1) {
                            sprite.move(1, 0);
                        } else {
                            sprite.move(-1, 0);
                        }
                    }
                }
            }
        }

        // Effects are shifted only while active and not done; no slot is skipped here.
        FrameAnimator effect = null;
        for (int i = 0; i < this.game.effects.length; i++) {
            if ((effect = this.game.effects[i]) != null && effect.active && !effect.done && overlapsEffect(effect)) {
                if (this.dir == 1) {
                    effect.shift(1, 0);
                } else {
                    effect.shift(-1, 0);
                }
            }
        }

        // leftX steps one pixel per tick and wraps by 16, staying within posX to posX + 15 for dir
        // 1 and posX + 1 to posX + 16 for dir 0; rightX is recomputed to keep the lower row's
        // slant offset.
        int left = this.leftX;
        if (this.dir == 1) {
            left++;
            if (left >= this.posX + 16) {
                left -= 16;
            }
            this.leftX = (short) left;
            this.rightX = (short) (left - (this.bottomY - this.topY));
        } else {
            left--;
            if (left <= this.posX) {
                left += 16;
            }
            this.leftX = (short) left;
            this.rightX = (short) (left - (this.bottomY - this.topY));
        }
    }

    /**
     * States 14 and 15 hit sprites whose anchor is inside the slanted area on ticks where the path
     * value is nonzero; every such tick can hit the same sprite again.
     */
    private void tickAttack() {
        // Idle ticks only advance the path; these are the ticks that show tile frame 0.
        if (this.frameIndex == 0) {
            advancePath();
            return;
        }

        Sprite sprite = null;
        for (int i = 0; i < this.game.actors.length; i++) {
            // Missing, hidden, enabled or paused sprites are never hit.
            if ((sprite = this.game.actors[i]) == null || !sprite.visible || sprite.enabled || sprite.paused) {
                continue;
            }

            // Slot 0 is hit at priorities 1 to 6, 8, 9 or 11; other slots at 0 to 3, 7 or 8; slot
            // 1 is skipped.
            if (i == 0) {
                byte priority = sprite.priority;
                if (priority != 1
                        && priority != 2
                        && priority != 4
                        && priority != 5
                        && priority != 6
                        && priority != 8
                        && priority != 9
                        && priority != 11
                        && priority != 3) {
                    continue;
                }
                if (!overlapsBox(sprite)) {
                    continue;
                }

                sprite.takeDamage(this.damage);
                sprite.playAnim((byte) 3);
                sprite.setOffset(0, -34);
                this.game.canvas.playSound(0, 1);
                sprite.setAnim((byte) 10, sprite.direction);
                continue;
            }

            if (i == 1) {
                continue;
            }

            byte priority = sprite.priority;
            if (priority != 0
                    && priority != 1
                    && priority != 3
                    && priority != 2
                    && priority != 7
                    && priority != 8) {
                continue;
            }
            if (!overlapsBox(sprite)) {
                continue;
            }

            sprite.takeDamage(this.damage);
            sprite.playAnim((byte) 3);
            sprite.setOffset(0, -34);
            this.game.canvas.playSound(0, 1);
            sprite.setAnim((byte) 5, sprite.direction);
        }

        advancePath();
    }

    /**
     * Hit pass used while rolling. Slot 0 needs priority 1 to 9 or 11, other slots 0 to 3, 7 or 8,
     * and slot 1 is skipped; the second setAnim argument is 0 when dir is 1 and 1 otherwise.
     */
    private void hopEntities(byte anim, byte sound) {
        Sprite sprite = null;
        for (int i = 0; i < this.game.actors.length; i++) {
            if ((sprite = this.game.actors[i]) == null || !sprite.visible || sprite.enabled || sprite.paused) {
                continue;
            }

            if (i == 0) {
                if (!inRange(sprite)) {
                    continue;
                }
                byte priority = sprite.priority;
                if (priority != 1
                        && priority != 2
                        && priority != 3
                        && priority != 4
                        && priority != 5
                        && priority != 6
                        && priority != 7
                        && priority != 8
                        && priority != 9
                        && priority != 11) {
                    continue;
                }

                sprite.takeDamage(this.damage);
                sprite.playAnim(anim);
                sprite.setOffset(0, -34);
                this.game.canvas.playSound(sound, 1);
                if (this.dir == 1) {
                    sprite.setAnim((byte) 10, (byte) 0);
                } else {
                    sprite.setAnim((byte) 10, (byte) 1);
                }
                continue;
            }

            if (i == 1) {
                continue;
            }
            if (!inRange(sprite)) {
                continue;
            }

            byte priority = sprite.priority;
            if (priority != 0
                    && priority != 1
                    && priority != 3
                    && priority != 2
                    && priority != 7
                    && priority != 8) {
                continue;
            }

            sprite.takeDamage(this.damage);
            sprite.playAnim(anim);
            sprite.setOffset(0, -34);
            this.game.canvas.playSound(sound, 1);
            if (this.dir == 1) {
                sprite.setAnim((byte) 4, (byte) 0);
            } else {
                sprite.setAnim((byte) 4, (byte) 1);
            }
        }
    }

    /**
     * Same filters as hopEntities, used while dropping, but the second setAnim argument depends on
     * the sprite's side: 1 at or left of posX, 0 to the right.
     */
    private void nudgeEntities(byte anim, byte sound) {
        Sprite sprite = null;
        for (int i = 0; i < this.game.actors.length; i++) {
            if ((sprite = this.game.actors[i]) == null || !sprite.visible || sprite.enabled || sprite.paused) {
                continue;
            }

            if (i == 0) {
                if (!inRange(sprite)) {
                    continue;
                }
                byte priority = sprite.priority;
                if (priority != 1
                        && priority != 2
                        && priority != 3
                        && priority != 4
                        && priority != 5
                        && priority != 6
                        && priority != 7
                        && priority != 8
                        && priority != 9
                        && priority != 11) {
                    continue;
                }

                sprite.takeDamage(this.damage);
                sprite.playAnim(anim);
                sprite.setOffset(0, -34);
                this.game.canvas.playSound(sound, 1);
                if (sprite.x <= this.posX) {
                    sprite.setAnim((byte) 10, (byte) 1);
                } else {
                    sprite.setAnim((byte) 10, (byte) 0);
                }
                continue;
            }

            if (i == 1) {
                continue;
            }
            if (!inRange(sprite)) {
                continue;
            }

            byte priority = sprite.priority;
            if (priority != 0
                    && priority != 1
                    && priority != 3
                    && priority != 2
                    && priority != 7
                    && priority != 8) {
                continue;
            }

            sprite.takeDamage(this.damage);
            sprite.playAnim(anim);
            sprite.setOffset(0, -34);
            this.game.canvas.playSound(sound, 1);

            if (sprite.x <= this.posX) {
                sprite.setAnim((byte) 4, (byte) 1);
            } else {
                sprite.setAnim((byte) 4, (byte) 0);
            }
        }
    }

    /**
     * Hits at most one sprite per call: the first qualifying sprite in array order is hit, the
     * sweep moves to phase 10 and the loop ends.
     */
    private void attackEntities(byte anim, byte sound) {
        Sprite sprite = null;
        for (int i = 0; i < this.game.actors.length; i++) {
            if ((sprite = this.game.actors[i]) == null || !sprite.visible || sprite.enabled || sprite.paused) {
                continue;
            }

            if (i == 0) {
                if (!inRange(sprite)) {
                    continue;
                }
                byte priority = sprite.priority;
                if (priority != 1
                        && priority != 2
                        && priority != 3
                        && priority != 4
                        && priority != 5
                        && priority != 6
                        && priority != 7
                        && priority != 8
                        && priority != 9
                        && priority != 11) {
                    continue;
                }

                sprite.takeDamage(this.damage);
                sprite.playAnim(anim);
                sprite.setOffset(0, -34);
                this.game.canvas.playSound(sound, 1);

                // facingFlag is 1 for dir 0 and 0 for dir 1; sprites with a positive tag get
                // animation 9 instead of 10.
                int facingFlag = this.dir == 0 ? 1 : 0;
                if (sprite.tag > 0) {
                    sprite.setAnim((byte) 9, (byte) facingFlag);
                } else {
                    sprite.setAnim((byte) 10, (byte) facingFlag);
                }

                setPhase((byte) 10);
                return;
            }

            if (i == 1) {
                continue;
            }
            if (!inRange(sprite)) {
                continue;
            }

            byte priority = sprite.priority;
            byte dir = sprite.direction;

            // Other slots are hit at priorities 0 to 3, or 8 when the sprite's direction equals
            // dir. Priority 8 facing the other way is pushed 4 pixels the way the sweep travels
            // instead of taking damage, and still ends the sweep.
            if (priority != 0
                    && priority != 1
                    && priority != 2
                    && priority != 3
                    && !(priority == 8 && this.dir == dir)) {
                if (priority == 8 && this.dir != dir) {
                    if (this.dir == 0) {
                        sprite.move(-4, 0);
                    } else {
                        sprite.move(4, 0);
                    }

                    sprite.playAnim((byte) 4);
                    sprite.setOffset(10, -34);
                    this.game.canvas.playSound(1, 1);
                    setPhase((byte) 10);
                    return;
                }
                continue;
            }

            sprite.takeDamage(this.damage);
            sprite.playAnim(anim);
            sprite.setOffset(0, -34);
            this.game.canvas.playSound(sound, 1);
            sprite.setAnim((byte) 3, this.dir == 0 ? (byte) 1 : (byte) 0);
            setPhase((byte) 10);
            return;
        }
    }

    /**
     * Waiting step for states 8 to 10. For slot 0 it decides whether priority and current frame
     * make a catch; a catch within reach switches phase, plays the sound, optionally spawns a
     * projectile and sets dir from the sprite's side. Other overlapping sprites, and slot 0 when
     * not catching, are only pushed out; slot 1 is skipped.
     */
    private void catchEntities(byte phase, boolean flag, byte sound) {
        Sprite sprite = null;
        for (int i = 0; i < this.game.actors.length; i++) {
            if ((sprite = this.game.actors[i]) == null || sprite.enabled) {
                continue;
            }

            if (i == 0) {
                byte priority = sprite.priority;
                byte subMode = ((BattleActor) sprite).subMode;
                boolean vulnerable = false;

                // Which frame counts as vulnerable for priorities 4 to 6 depends on type:
                // frame 3 when it is 15, frame 2 otherwise. The other priority rules are the same
                // in both branches.
                if (sprite.type == 15) {
                    if ((priority == 4 || priority == 5 || priority == 6) && sprite.isFrame(3)
                            || priority == 7 && sprite.isFrame(4)
                            || priority == 8 && !sprite.isFrame(1)
                            || priority == 11 && !sprite.isFrame(1)
                            || priority == 0 && subMode == 1 && !sprite.isFrame(1)) {
                        vulnerable = true;
                    }
                } else {
                    if ((priority == 4 || priority == 5 || priority == 6) && sprite.isFrame(2)
                            || priority == 7 && sprite.isFrame(4)
                            || priority == 8 && !sprite.isFrame(1)
                            || priority == 11 && !sprite.isFrame(1)
                            || priority == 0 && subMode == 1 && !sprite.isFrame(1)) {
                        vulnerable = true;
                    }
                }

                // A catching sprite that is out of reach is neither pushed nor caught on this
                // tick.
                if (vulnerable) {
                    if (!inReach(sprite)) {
                        continue;
                    }
                } else {
                    if (!inRange(sprite)) {
                        continue;
                    }
                    alignEntity(sprite);
                    continue;
                }

                this.game.canvas.playSound(sound, 1);
                setPhase(phase);
                if (flag) {
                    this.game.spawnProjectile(this.state, this.posX, this.posY - 1);
                }

                BattleActor attached = (BattleActor) sprite;
                if (attached.hasAttached()) {
                    attached.attachedUnit.isCountdownOver();
                }
                // dir is set after setPhase; the piece layout does not read dir, but the following
                // ticks move the pieces by it.
                this.dir = this.posX >= sprite.x ? (byte) 1 : (byte) 0;
                continue;
            }

            if (i == 1) {
                continue;
            }
            if (!inRange(sprite)) {
                continue;
            }
            alignEntity(sprite);
        }
    }

    /**
     * Tells whether one speed step in dir (0 left, 1 right, 2 up, 3 down) would put the creature's
     * anchor inside the slanted area of states 14 and 15. The creature is moved and then put back,
     * so its position is unchanged; null or enabled creatures, and other states, give false.
     */
    public final boolean shiftBox(Creature creature, byte dir) {
        if (creature == null || creature.enabled) {
            return false;
        }

        boolean hitAction = false;
        int prevX = creature.x;
        int prevY = creature.y;

        switch (dir) {
            case 0:
                creature.move(-creature.speed, 0);
                break;
            case 1:
                creature.move(creature.speed, 0);
                break;
            case 2:
                creature.move(0, -creature.speed);
                break;
            case 3:
                creature.move(0, creature.speed);
                break;
        }

        if (this.state == 14 || this.state == 15) {
            if (overlapsBox(creature)) {
                hitAction = true;
            }
        }

        creature.setPosition(prevX, prevY);
        return hitAction;
    }

    /**
     * The sprite's y plus or minus halfHeight must overlap the band posY - rangeUp to posY +
     * rangeDown, then hitBox placed at posX, posY + yOffset must overlap the sprite's hitBox
     * placed at x, y + layer. The band ignores yOffset, so a raised shape still needs the sprite
     * near its landing row.
     */
    private boolean inRange(Sprite sprite) {
        if (sprite == null) {
            return false;
        }

        short halfHeight = sprite.getHalfHeight();
        // With startOffset's {12, 0}, posY 100, sprite y 95 and halfHeight 4: 99 is not above 88
        // and 91 is not below 100, so the rectangle test runs.
        if (sprite.y + halfHeight < this.posY - this.rangeUp || sprite.y - halfHeight > this.posY + this.rangeDown) {
            return false;
        }

        return ResourceLoader.rectsOverlap(
                this.hitBox[0] + this.posX,
                this.hitBox[1] + this.posY + this.yOffset,
                this.hitBox[2],
                this.hitBox[3],
                sprite.hitBox[0] + sprite.x,
                sprite.hitBox[1] + sprite.y + sprite.layer,
                sprite.hitBox[2],
                sprite.hitBox[3]);
    }

    /**
     * Same as inRange but uses the sprite's collideRange for the band and its bounds rectangle
     * instead of hitBox; only catchEntities calls it.
     */
    private boolean inReach(Sprite sprite) {
        if (sprite == null) {
            return false;
        }

        int collideRange = sprite.collideRange;
        if (sprite.y + collideRange < this.posY - this.rangeUp || sprite.y - collideRange > this.posY + this.rangeDown) {
            return false;
        }

        return ResourceLoader.rectsOverlap(
                this.hitBox[0] + this.posX,
                this.hitBox[1] + this.posY + this.yOffset,
                this.hitBox[2],
                this.hitBox[3],
                sprite.bounds[0] + sprite.x,
                sprite.bounds[1] + sprite.y + sprite.layer,
                sprite.bounds[2],
                sprite.bounds[3]);
    }

    /**
     * Whichever actor edge lies inside the sprite's span picks the side: the left edge pushes the
     * sprite left, otherwise the right edge pushes it right, leaving a 2-pixel gap. Span 90 to 110
     * with actorLeft 100 moves the sprite by -12, so its right edge ends at 98. If neither edge is
     * inside, nothing moves.
     */
    private boolean pushOutX(Sprite sprite) {
        boolean pushed = false;
        int spriteLeft = sprite.hitBox[0] + sprite.x;
        int spriteRight = spriteLeft + sprite.hitBox[2];
        int actorLeft = this.hitBox[0] + this.posX;
        int actorRight = actorLeft + this.hitBox[2];

        int dx = 0;
        if (actorLeft >= spriteLeft && actorLeft <= spriteRight) {
            sprite.move(-(spriteRight - actorLeft + 2), 0);
            pushed = true;
        } else if (actorRight >= spriteLeft && actorRight <= spriteRight) {
            sprite.move(actorRight - spriteLeft + 2, 0);
            pushed = true;
        }

        return pushed;
    }

    /**
     * Same rule on the vertical band: a band top inside the sprite's y plus or minus halfHeight
     * moves it up so its bottom ends 2 above that top, otherwise a band bottom inside moves it
     * down to 2 below. Sprite 95 plus or minus 4 with band top 98 moves by -3, bottom ending at
     * 96.
     */
    private boolean pushOutY(Sprite sprite) {
        boolean pushed = false;
        int actorTop = this.posY - this.rangeUp;
        int actorBottom = this.posY + this.rangeDown;
        short halfHeight = sprite.getHalfHeight();
        int spriteTop = sprite.y - halfHeight;
        int spriteBottom = sprite.y + halfHeight;

        int dy = 0;
        if (actorTop >= spriteTop && actorTop <= spriteBottom) {
            sprite.move(0, -(spriteBottom - actorTop + 2));
            pushed = true;
        } else if (actorBottom >= spriteTop && actorBottom <= spriteBottom) {
            sprite.move(0, actorBottom - spriteTop + 2);
            pushed = true;
        }

        return pushed;
    }

    // Tests the point against the slanted box described by hitBox
    private boolean overlapsBox(Sprite sprite) {
        if (sprite == null) {
            return false;
        }

        boolean within = false;
        // dx and dy are measured from the bottom-left corner; dy runs from -height at the top edge
        // to 0 at the bottom, and the allowed dx window slides right one pixel per pixel up. With
        // hitBox {68, 82, 48, 32}, a sprite at (100, 60) gives dx 32 and dy -22: 22 <= 32 <= 70
        // and -32 <= -22 <= 0, so it is inside.
        int dx = sprite.x - this.hitBox[0];
        int dy = sprite.y - this.hitBox[1];

        if (dx >= -dy && dx <= this.hitBox[2] - dy && dy >= -this.hitBox[3] && dy <= 0) {
            within = true;
        }

        return within;
    }

    /**
     * Same slanted-area test as overlapsBox, using the effect's baseX and baseY as the point.
     */
    private boolean overlapsEffect(FrameAnimator effect) {
        if (effect == null) {
            return false;
        }

        boolean within = false;
        int dx = effect.baseX - this.hitBox[0];
        int dy = effect.baseY - this.hitBox[1];

        if (dx >= -dy && dx <= this.hitBox[2] - dy && dy >= -this.hitBox[3] && dy <= 0) {
            within = true;
        }

        return within;
    }

    /**
     * Shared by every blocking pass: a sprite that moved only sideways is corrected only sideways,
     * and one standing still beside the shape is not pushed at all.
     */
    private void alignEntity(Sprite sprite) {
        // Each axis is pushed only when x differs from prevX, or y from prevY.
        if (sprite.x != sprite.prevX) {
            pushOutX(sprite);
        }
        if (sprite.y != sprite.prevY) {
            pushOutY(sprite);
        }
    }
}
