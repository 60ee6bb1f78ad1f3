/*
 * Drives one fighter sprite through a state machine whose state number lives in priority. setAnim
 * sends the player, slot 15, to the player tables and every other slot to the opponent tables;
 * either path loads a sequence, hit and attack boxes, collide range and attack power for the new
 * state. Each update saves the previous position and runs the handler for the current state, which
 * reads input from stage, moves inside the stage bounds and, on set frames, tests the other
 * entries of level.actors for hits. It then runs the pause counter and advances the frame. Hit
 * helpers lower a target's tag and set its reaction state, and animate must run before any update.
 */
import javax.microedition.lcdui.Image;

/**
 * Final subclass of Sprite. type, priority, direction, tag, anchor, layer, lastX and lastY are not
 * declared here. In this class lastX is the base attack power of a state and lastY is subtracted
 * from every hit this actor takes.
 */
public final class BattleActor extends Sprite {
    /**
     * These state numbers are stored in priority and switched on by update and both apply methods.
     * They also index the columns of STATE_TO_FRAME and STATE_TO_BY_TYPE, so their order must stay
     * in step with those tables.
     */
    public static final byte STATE_INTRO = 0;
    public static final byte STATE_STAND = 1;
    public static final byte STATE_WALK = 2;
    public static final byte STATE_PICKUP = 3;
    public static final byte STATE_STRIKE = 4;
    public static final byte STATE_STRIKE_2 = 5;
    public static final byte STATE_STRIKE_3 = 6;
    public static final byte STATE_JUMP_SLASH = 7;
    public static final byte STATE_SPECIAL = 8;
    public static final byte STATE_HURT = 9;
    public static final byte STATE_KNOCKDOWN = 10;
    public static final byte STATE_KICK = 11;
    public static final byte STATE_BLINK = 12;
    public static final byte STATE_HELD = 13;
    public static final byte STATE_CLEAR = 14;
    /**
     * These modes are stored in subMode and used by the intro. Each one indexes a column of
     * MODE_TO_FRAME and MODE_TO_BY_TYPE.
     */
    public static final byte MODE_COMBAT = 0;
    public static final byte MODE_SPECIAL = 1;

    /**
     * attach picks one of these values from the attached unit. It is the row index for
     * STATE_TO_BY_TYPE, MODE_TO_BY_TYPE and ATTACK_BOX_BY_TYPE, so a new type needs a row in all
     * three.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_KING = 1;
    public static final int TYPE_QUEEN = 2;
    public static final int TYPE_KNIGHT = 3;

    /**
     * rank is static, so every BattleActor shares one rank and one level-up flag.
     */
    public static byte rank;
    /**
     * checkLevelUp sets this and resetForLevel clears it. Being static, it is shared by all
     * actors.
     */
    public static boolean levelUp = false;
    /**
     * -1 matches neither mode, so updateIntro does nothing until applyPlayerMode or
     * applyOpponentMode has run.
     */
    public byte subMode = -1;

    /**
     * isUnitConsistent expects this to be TYPE_NONE exactly when attachedUnit is null.
     * resetForLevel and detach keep the two in step.
     */
    private byte unitType;
    public FrameAnimator attachedUnit;
    public int progress;
    public int streak;
    public int bestStreak;

    /**
     * The hit helpers set this when any target is touched. clearAttack resets it at the start of
     * each strike. Together with attackReady it decides whether a strike chains into the next one.
     */
    private boolean hasContact = false;
    /**
     * Set when the attack input is seen at any point during a strike.
     */
    private boolean attackReady = false;
    /**
     * The frame on which a strike or jump-slash runs its hit test. It is assigned when the move
     * reaches frame 1.
     */
    private int hitFrame;
    /**
     * The amount passed to each target's takeDamage. Strikes copy it from lastX at frame 1, and
     * special and kick set it directly.
     */
    private int actionPower;
    /**
     * Set when the special lands on any target. The caller then pays takeDamage(40) at the end of
     * the sequence.
     */
    private boolean scored = false;
    /**
     * playEffect plays a sound only while this is true and then clears it, so at most one sound
     * plays per state unless something re-arms it.
     */
    private boolean soundReady = true;

    /**
     * A counter shared by the intro (walk ticks), hurt (ticks before standing) and blink (flash
     * ticks). The states that use it reset it to 0 on entry.
     */
    private int phase = 0;
    /**
     * Counts calls to stepTowards. resetMoveTimer and arrival both set it back to 0.
     */
    private int moveTimer = 0;

    /**
     * Indexed by state number, 0 to 12. STATE_INTRO has -1 because intro takes its sequence from
     * MODE_TO_FRAME. STATE_HELD and STATE_CLEAR lie beyond the end, so the player never indexes
     * with them, and CLEAR borrows the STAND entry.
     */
    private static final byte[] STATE_TO_FRAME = { -1, 0, 1, 9, 2, 3, 4, 5, 6, 7, 8, 11, 10 };
    /**
     * Column 0 (combat) holds the WALK sequence 1, so the intro walk-in plays the walk animation.
     * Column 1 holds 6, the same value as the special entry.
     */
    private static final byte[] MODE_TO_FRAME = { 1, 6 };
    /**
     * One row per unitType, TYPE_NONE to TYPE_KNIGHT, and one column per state up to
     * STATE_HELD. The pickup, special, kick, blink and held columns are the same in every row.
     * Row 0 matches STATE_TO_FRAME with held added.
     */
    private static final byte[][] STATE_TO_BY_TYPE = {
        { -1, 0, 1, 9, 2, 3, 4, 5, 6, 7, 8, 11, 10, 37 },
        { -1, 13, 14, 9, 15, 16, 17, 18, 6, 19, 20, 11, 10, 37 },
        { -1, 21, 22, 9, 23, 24, 25, 26, 6, 27, 28, 11, 10, 37 },
        { -1, 29, 30, 9, 31, 32, 33, 34, 6, 35, 36, 11, 10, 37 }
    };
    /**
     * The combat column repeats each row's WALK entry from STATE_TO_BY_TYPE. The special column
     * repeats the special entry, so both tables must change together.
     */
    private static final byte[][] MODE_TO_BY_TYPE = {
        { 1, 6 },
        { 14, 6 },
        { 22, 6 },
        { 30, 6 }
    };

    /**
     * Attack boxes for the player. The special uses CLINCH and STATE_KICK uses KICK; the two hold
     * equal values but are separate arrays.
     */
    private static final int[] ATTACK_BOX_PLAYER_LUNGE = { 5, -55, 45, 55 };
    private static final int[] ATTACK_BOX_PLAYER_SWEEP = { 5, -74, 47, 74 };
    private static final int[] ATTACK_BOX_PLAYER_JAB = { 5, -51, 49, 51 };
    private static final int[] ATTACK_BOX_PLAYER_HOOK = { 5, -43, 45, 53 };
    private static final int[] ATTACK_BOX_PLAYER_CLINCH = { 5, -60, 65, 60 };
    private static final int[] ATTACK_BOX_PLAYER_KICK = { 5, -60, 65, 60 };

    /**
     * Hit boxes are {left offset, top offset, width, height} relative to x and y, as read by
     * canReachPickup and clampPosition. STAND spans x-14 to x+12. CROUCH is lower and wider, from
     * y-14 down to y+3, and is used while the player is knocked down, blinking or kicking.
     */
    private static final int[] HIT_BOX_STAND = { -14, -55, 26, 57 };
    private static final int[] HIT_BOX_CROUCH = { -33, -14, 68, 17 };

    /**
     * One opponent STRIKE attack box per unitType. Only the width differs between the rows: 23,
     * 30, 35 and 31.
     */
    private static final int[][] ATTACK_BOX_BY_TYPE = {
        { 5, -50, 23, 30 },
        { 5, -50, 30, 30 },
        { 5, -50, 35, 30 },
        { 5, -50, 31, 30 }
    };
    /**
     * Opponent attack boxes for the other moves. These are shared by every unitType.
     */
    private static final int[] ATTACK_BOX_STRIKE_2 = { 5, -50, 35, 30 };
    private static final int[] ATTACK_BOX_STRIKE_3 = { 5, -50, 37, 35 };
    private static final int[] ATTACK_BOX_JUMP_SLASH = { 5, -29, 35, 39 };
    private static final int[] ATTACK_BOX_SPECIAL = { 5, -60, 47, 60 };
    private static final int[] ATTACK_BOX_KICK = { 5, -60, 47, 60 };

    /**
     * Opponent hit boxes. The KICK box is the low, wide one and is used for knockdown, blink and
     * kick.
     */
    private static final int[] HIT_BOX_OPPONENT = { -13, -48, 22, 50 };
    private static final int[] HIT_BOX_OPPONENT_KICK = { -30, -9, 60, 15 };

    /**
     * Each row is {progress needed to reach this rank, tag ceiling at that stage}. Progress
     * 12000 moves rank from 0 to 1, and the ceiling goes from 200 to 220 at the next reset.
     */
    public static final int[][] LEVEL_PROGRESS = {
        { 0, 200 },
        { 12000, 220 },
        { 35000, 240 },
        { 65000, 260 },
        { 80000, 280 }
    };

    /**
     * These are vertical offsets stored in layer and indexed by frameIndex during the jump-slash,
     * with negative meaning up. The arc peaks at -42 on frame 2. The table needs an entry for
     * every frame the move runs on.
     */
    private static final int[] JUMP_OFFSETS = { 0, -22, -42, -38, -12, 0 };
    /**
     * This is the vertical lift per frame while updateKnockdown slides, for frameIndex 1 to 7. Entry
     * 0 is never read there.
     */
    private static final int[] DASH_OFFSETS = { 0, -40, -50, -34, -15, 0, -12, 0 };

    /**
     * This leaves the sprite without a sheet, slot or state. animate has to be called before
     * update.
     */
    public BattleActor(GameCanvas canvas, Game game) {
        super(canvas, game);
    }

    /**
     * setAnim runs before resetForLevel, so on the opponent path the sequence is picked with
     * whatever unitType was left from before. resetForLevel then clears unitType and the attached
     * unit, refills tag from the shared rank and records the placed position as prevX and prevY.
     * resetStats is the only place bestStreak is cleared.
     */
    public final void animate(byte slot, Image img, short[][] frameData, short[][] sequenceData, short[] rectData,
                              byte anim, byte dir, int x, int y) {
        // The slot must be set before setAnim, because setAnim picks the player or opponent tables
        // from type.
        setSheet(img, frameData, sequenceData, rectData);
        this.type = slot;
        setAnim(anim, dir);
        setPosition(x, y);
        resetForLevel();
        resetStats();
    }

    /**
     * Walks the actor in a script toward tx and returns true on the call it arrives. cx and cy are
     * used only on the first call, and direction is 1 when tx is at or beyond cx. Example: cx 100,
     * tx 140. Call 1 places it at 100, calls 2 and 3 idle, call 4 switches to walk, and calls 5 to
     * 9 move it 108, 116, 124, 132, 140, so call 9 returns true. If tx equals cx, the first call
     * returns true.
     */
    public final boolean stepTowards(int cx, int cy, int tx, int ty) {
        boolean done = false;
        int dir = (tx >= cx) ? 1 : 0;

        if (moveTimer == 0) {
            setAnim(STATE_STAND, (byte) dir);
            setPosition(cx, cy);
        } else if (moveTimer == 3) {
            setAnim(STATE_WALK, (byte) dir);
        } else if (moveTimer > 3) {
            if (dir == 1) {
                move(8, 0);
            } else {
                move(-8, 0);
            }
        }

        moveTimer++;
        // The timer wraps to 0 before it can overflow int. That would restart the stand, pause and
        // walk sequence.
        if (moveTimer > 2147483637) {
            moveTimer = 0;
        }

        // This compares the field x after the move, not cx. Overshooting by up to 7 pixels is
        // absorbed because setPosition snaps to tx and ty.
        if ((dir == 1 && x >= tx) || (dir == 0 && x <= tx)) {
            setAnim(STATE_STAND, (byte) dir);
            setPosition(tx, ty);
            moveTimer = 0;
            done = true;
        }

        // The frame advances on every call, including the arrival call.
        nextFrame();
        return done;
    }

    public final void resetMoveTimer() {
        moveTimer = 0;
    }

    /**
     * Every state change re-arms the one sound allowed per state.
     */
    public final void setAnim(byte state, byte dir) {
        soundReady = true;
        // slot 15 uses the player animation set
        if (type == 15) {
            applyPlayerAction(state, dir);
        } else {
            applyOpponentAction(state, dir);
        }
    }

    /**
     * Changes only subMode, the sequence and the special setup. priority is left as it is, which
     * lets the intro run its attack while still counting as STATE_INTRO.
     */
    private void setModeAction(byte mode) {
        soundReady = true;
        if (type == 15) {
            applyPlayerMode(mode);
        } else {
            applyOpponentMode(mode);
        }
    }

    /**
     * Every state starts from collide range 8, so only special and kick widen it, to 25. lastX is
     * the base power: STRIKE 20, STRIKE_2 and STRIKE_3 25, JUMP_SLASH 40, SPECIAL 60, KICK 5.
     * STATE_HELD has no case here, so it changes only priority, direction, layer and range and
     * keeps the previous sequence.
     */
    private void applyPlayerAction(byte state, byte dir) {
        priority = state;
        setDirection(dir);
        // layer is the vertical offset and is cleared on every state change, so a jump or slide
        // never carries into the next state.
        layer = 0;
        setCollideRange(8);

        switch (priority) {
            case STATE_INTRO:
                resetForLevel();
                applyPlayerMode(MODE_COMBAT);
                // Intro places the actor at scrollX, halfway down the band between baseY and
                // bottomEdge.
                setPosition(level.scrollX, Game.baseY + (level.bottomEdge - Game.baseY) / 2);
                phase = 0;
                break;
            case STATE_STAND:
                // STATE_TO_FRAME is indexed by the state number. That works only for states 1 to
                // 12.
                setSequence(STATE_TO_FRAME[priority]);
                applyHitBox(HIT_BOX_STAND);
                break;
            case STATE_WALK:
                setSequence(STATE_TO_FRAME[priority]);
                applyHitBox(HIT_BOX_STAND);
                break;
            case STATE_PICKUP:
                setSequence(STATE_TO_FRAME[priority]);
                applyHitBox(HIT_BOX_STAND);
                break;
            case STATE_STRIKE:
                setSequence(STATE_TO_FRAME[priority]);
                applyBox(ATTACK_BOX_PLAYER_LUNGE);
                applyHitBox(HIT_BOX_STAND);
                lastX = 20;
                // Each strike starts with no contact and no queued input, so a chain needs a new
                // hit and a new press inside this strike.
                clearAttack();
                break;
            case STATE_STRIKE_2:
                setSequence(STATE_TO_FRAME[priority]);
                applyBox(ATTACK_BOX_PLAYER_SWEEP);
                applyHitBox(HIT_BOX_STAND);
                lastX = 25;
                clearAttack();
                break;
            case STATE_STRIKE_3:
                setSequence(STATE_TO_FRAME[priority]);
                applyBox(ATTACK_BOX_PLAYER_JAB);
                applyHitBox(HIT_BOX_STAND);
                lastX = 25;
                clearAttack();
                break;
            case STATE_JUMP_SLASH:
                setSequence(STATE_TO_FRAME[priority]);
                applyBox(ATTACK_BOX_PLAYER_HOOK);
                applyHitBox(HIT_BOX_STAND);
                lastX = 40;
                // Unlike the strikes, the jump-slash keeps hasContact and attackReady as they
                // were.
                break;
            case STATE_SPECIAL:
                setSequence(STATE_TO_FRAME[priority]);
                setCollideRange(25);
                lastX = 60;
                // actionPower is set here because updateSpecial never reassigns it. scored is
                // reset so the landed cost applies only to this special.
                actionPower = 60;
                scored = false;
                break;
            case STATE_HURT:
                setSequence(STATE_TO_FRAME[priority]);
                applyHitBox(HIT_BOX_STAND);
                phase = 0;
                break;
            case STATE_KNOCKDOWN:
                setSequence(STATE_TO_FRAME[priority]);
                applyHitBox(HIT_BOX_CROUCH);
                break;
            case STATE_KICK:
                setSequence(STATE_TO_FRAME[priority]);
                setCollideRange(25);
                lastX = 5;
                // updateKick never touches actionPower, so the 5 set here is what every kick hit
                // deals.
                actionPower = 5;
                break;
            case STATE_BLINK:
                setSequence(STATE_TO_FRAME[priority]);
                applyHitBox(HIT_BOX_CROUCH);
                phase = 0;
                break;
            case STATE_CLEAR:
                // CLEAR reuses the stand sequence. update then holds frameIndex at 0 and has no
                // transition out of CLEAR.
                setSequence(STATE_TO_FRAME[STATE_STAND]);
                applyHitBox(HIT_BOX_STAND);
                break;
            default:
                break;
        }
    }

    /**
     * MODE_SPECIAL repeats the setup of STATE_SPECIAL but reads the sequence from STATE_TO_FRAME,
     * which holds the same 6 as MODE_TO_FRAME[1].
     */
    private void applyPlayerMode(byte mode) {
        subMode = mode;
        switch (subMode) {
            case MODE_COMBAT:
                setSequence(MODE_TO_FRAME[subMode]);
                applyHitBox(HIT_BOX_STAND);
                break;
            case MODE_SPECIAL:
                setSequence(STATE_TO_FRAME[STATE_SPECIAL]);
                setCollideRange(25);
                lastX = 60;
                actionPower = 60;
                scored = false;
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors applyPlayerAction. The sequence comes from the unitType row, so an attached unit
     * changes the animations. It uses opponent boxes, widens collide range to 20 rather than 25,
     * and is the only path with a case for STATE_HELD.
     */
    private void applyOpponentAction(byte state, byte dir) {
        priority = state;
        setDirection(dir);
        layer = 0;
        setCollideRange(8);

        switch (priority) {
            case STATE_INTRO:
                resetForLevel();
                applyOpponentMode(MODE_COMBAT);
                setPosition(level.scrollX, Game.baseY + (level.bottomEdge - Game.baseY) / 2);
                phase = 0;
                break;
            case STATE_STAND:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                applyHitBox(HIT_BOX_OPPONENT);
                break;
            case STATE_WALK:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                applyHitBox(HIT_BOX_OPPONENT);
                break;
            case STATE_PICKUP:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                applyHitBox(HIT_BOX_OPPONENT);
                break;
            case STATE_STRIKE:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                // The strike box width depends on unitType. For example, TYPE_QUEEN gets width 35.
                applyBox(ATTACK_BOX_BY_TYPE[unitType]);
                applyHitBox(HIT_BOX_OPPONENT);
                lastX = 20;
                clearAttack();
                break;
            case STATE_STRIKE_2:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                applyBox(ATTACK_BOX_STRIKE_2);
                applyHitBox(HIT_BOX_OPPONENT);
                lastX = 25;
                clearAttack();
                break;
            case STATE_STRIKE_3:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                applyBox(ATTACK_BOX_STRIKE_3);
                applyHitBox(HIT_BOX_OPPONENT);
                lastX = 25;
                clearAttack();
                break;
            case STATE_JUMP_SLASH:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                applyBox(ATTACK_BOX_JUMP_SLASH);
                applyHitBox(HIT_BOX_OPPONENT);
                lastX = 40;
                break;
            case STATE_SPECIAL:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                setCollideRange(20);
                lastX = 60;
                actionPower = 60;
                scored = false;
                break;
            case STATE_HURT:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                applyHitBox(HIT_BOX_OPPONENT);
                phase = 0;
                break;
            case STATE_KNOCKDOWN:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                applyHitBox(HIT_BOX_OPPONENT_KICK);
                break;
            case STATE_KICK:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                setCollideRange(20);
                lastX = 5;
                actionPower = 5;
                break;
            case STATE_BLINK:
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                applyHitBox(HIT_BOX_OPPONENT_KICK);
                phase = 0;
                break;
            case STATE_HELD:
                // HELD sets only the sequence, 37 in every row, and leaves the hit box from the
                // previous state.
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
                break;
            case STATE_CLEAR:
                setSequence(STATE_TO_BY_TYPE[unitType][STATE_STAND]);
                applyHitBox(HIT_BOX_OPPONENT);
                break;
            default:
                break;
        }
    }

    /**
     * Selects by unitType like the action path. The special column of MODE_TO_BY_TYPE is not read,
     * because the special sequence comes from STATE_TO_BY_TYPE.
     */
    private void applyOpponentMode(byte mode) {
        subMode = mode;
        switch (subMode) {
            case MODE_COMBAT:
                setSequence(MODE_TO_BY_TYPE[unitType][subMode]);
                applyHitBox(HIT_BOX_OPPONENT);
                break;
            case MODE_SPECIAL:
                setSequence(STATE_TO_BY_TYPE[unitType][STATE_SPECIAL]);
                setCollideRange(20);
                lastX = 60;
                actionPower = 60;
                scored = false;
                break;
            default:
                break;
        }
    }

    /**
     * enabled becomes true only when a blink finishes, and from then on update does nothing. prevX
     * and prevY are saved before the handler moves the actor. STATE_HELD falls through to default,
     * so a held actor only runs the pause counter and the frame advance.
     */
    public final void update() {
        if (enabled) {
            return;
        }

        prevX = x;
        prevY = y;

        switch (priority) {
            case STATE_INTRO:
                updateIntro();
                break;
            case STATE_STAND:
                handleStand();
                break;
            case STATE_WALK:
                handleWalk();
                break;
            case STATE_PICKUP:
                handlePickup();
                break;
            case STATE_STRIKE:
            case STATE_STRIKE_2:
            case STATE_STRIKE_3:
                updateStrike();
                break;
            case STATE_JUMP_SLASH:
                updateJumpSlash();
                break;
            case STATE_SPECIAL:
                updateSpecial();
                break;
            case STATE_HURT:
                updateHurt();
                break;
            case STATE_KNOCKDOWN:
                updateKnockdown();
                break;
            case STATE_KICK:
                updateKick();
                break;
            case STATE_BLINK:
                updateBlink();
                break;
            case STATE_CLEAR:
                frameIndex = 0;
                break;
            default:
                break;
        }

        // The pause counter and the frame advance run after the handler, so a handler sees the
        // frame index from before this tick's advance.
        tickCounter();
        nextFrame();
    }

    /**
     * In combat mode the actor walks 8 pixels a tick for 7 ticks, phase 0 to 6. From scrollX that
     * is 56 pixels unless clamping stops it. On the eighth tick it switches to the special mode,
     * and the matching attack update then runs every tick until it sets a new state.
     */
    private void updateIntro() {
        if (subMode == MODE_COMBAT) {
            if (phase < 7) {
                move(8, 0);
                clampPosition();
                phase++;
            } else {
                setModeAction(MODE_SPECIAL);
            }
        } else if (subMode == MODE_SPECIAL) {
            if (type == 15) {
                updatePlayerAttack();
            } else {
                updateOpponentAttack();
            }
            // The attack ends by setting STATE_STAND, and only then does the intro pause.
            // priority stays STATE_INTRO until then, so intro hits skip the takeDamage cost.
            if (priority == STATE_STAND) {
                // This runs once, on the tick the attack has just set STATE_STAND. From the next
                // tick priority is no longer STATE_INTRO, so this handler is not called again.
                pauseFor(20);
            }
        }
    }

    /**
     * Codes 4096 or 16, pressed or held, step 2 pixels toward smaller x and walk with direction 0.
     * Codes 8192 or 64 step toward larger x with direction 1. The vertical codes step 2 pixels and
     * keep the facing. Each group takes only its first matching branch. A later setAnim in the
     * same tick replaces an earlier one, so an attack chosen below overrides the walk.
     */
    private void handleStand() {
        if (stage.isJustPressed(4096) || stage.isJustPressed(16) || stage.isHeld(4096) || stage.isHeld(16)) {
            move(-2, 0);
            clampPosition();
            setAnim(STATE_WALK, (byte) 0);
        } else if (stage.isJustPressed(8192) || stage.isJustPressed(64) || stage.isHeld(8192) || stage.isHeld(64)) {
            move(2, 0);
            clampPosition();
            setAnim(STATE_WALK, (byte) 1);
        }

        if (stage.isJustPressed(16384) || stage.isJustPressed(4) || stage.isHeld(16384) || stage.isHeld(4)) {
            move(0, -2);
            clampToBounds();
            setAnim(STATE_WALK, direction);
        } else if (stage.isJustPressed(32768) || stage.isJustPressed(256) || stage.isHeld(32768) || stage.isHeld(256)) {
            move(0, 2);
            clampToBounds();
            setAnim(STATE_WALK, direction);
        }

        if (stage.isJustPressed(65536) || stage.isJustPressed(32) || stage.isHeld(65536) || stage.isHeld(32)) {
            pickUpOrStrike();
        } else if (stage.isJustPressed(2)) {
            setAnim(STATE_JUMP_SLASH, (byte) 0);
        } else if (stage.isJustPressed(8)) {
            setAnim(STATE_JUMP_SLASH, (byte) 1);
        } else if (stage.isJustPressed(1) && tag > 40) {
            setAnim(STATE_SPECIAL, direction);
        }
    }

    /**
     * Only one movement branch runs per tick, so walking never moves on both axes at once. Input
     * against the current facing turns the actor on that tick without moving it. For example,
     * facing 0 and pressing 8192 turns on tick 1 and moves +8 on tick 2. With no movement input
     * the actor returns to STATE_STAND.
     */
    private void handleWalk() {
        if (stage.isHeld(4096) || stage.isHeld(16) || stage.isJustPressed(4096) || stage.isJustPressed(16)) {
            if (direction == 0) {
                move(-8, 0);
                clampPosition();
            } else {
                setAnim(STATE_WALK, (byte) 0);
            }
        } else if (stage.isHeld(8192) || stage.isHeld(64) || stage.isJustPressed(8192) || stage.isJustPressed(64)) {
            if (direction == 1) {
                move(8, 0);
                clampPosition();
            } else {
                setAnim(STATE_WALK, (byte) 1);
            }
        } else if (stage.isHeld(16384) || stage.isHeld(4) || stage.isJustPressed(16384) || stage.isJustPressed(4)) {
            move(0, -8);
            clampToBounds();
        } else if (stage.isHeld(32768) || stage.isHeld(256) || stage.isJustPressed(32768) || stage.isJustPressed(256)) {
            move(0, 8);
            clampToBounds();
        } else {
            setAnim(STATE_STAND, direction);
        }

        if (stage.isJustPressed(65536) || stage.isJustPressed(32) || stage.isHeld(65536) || stage.isHeld(32)) {
            pickUpOrStrike();
        } else if (stage.isJustPressed(2)) {
            setAnim(STATE_JUMP_SLASH, (byte) 0);
        } else if (stage.isJustPressed(8)) {
            setAnim(STATE_JUMP_SLASH, (byte) 1);
        } else if (stage.isJustPressed(1) && tag > 40) {
            setAnim(STATE_SPECIAL, direction);
        }
    }

    /**
     * The pickup itself was attached in pickUpOrStrike. This state only waits for the animation to
     * finish.
     */
    private void handlePickup() {
        if (isSequenceEnd()) {
            setAnim(STATE_STAND, direction);
        }
    }

    /**
     * Input away from the facing cancels the strike into STAND facing the other way and drops any
     * queued chain. Input toward the facing changes nothing here. Frame 1 sets up hitFrame and
     * power before the hit test, so the opponent, whose hitFrame is 1, can hit on that same tick.
     */
    private void updateStrike() {
        byte dir = direction;

        if (stage.isJustPressed(4096) || stage.isJustPressed(16) || stage.isHeld(4096) || stage.isHeld(16)) {
            if (dir == 1) {
                setAnim(STATE_STAND, (byte) 0);
                clearAttack();
                return;
            }
        } else if (stage.isJustPressed(8192) || stage.isJustPressed(64) || stage.isHeld(8192) || stage.isHeld(64)) {
            if (dir == 0) {
                setAnim(STATE_STAND, (byte) 1);
                clearAttack();
                return;
            }
        }

        if (stage.isJustPressed(65536) || stage.isJustPressed(32) || stage.isHeld(65536) || stage.isHeld(32)) {
            attackReady = true;
        }

        if (isFrame(1)) {
            if (priority == STATE_STRIKE) {
                hitFrame = (type == 15) ? 2 : 1;
                // A STRIKE with an attached unit that has not finished counting down deals double
                // power. For example, 20 << 1 is 40.
                actionPower = (attachedUnit != null && !attachedUnit.isCountdownOver()) ? (lastX << 1) : lastX;
            } else if (priority == STATE_STRIKE_2) {
                hitFrame = (type == 15) ? 2 : 1;
                actionPower = lastX;
            } else if (priority == STATE_STRIKE_3) {
                hitFrame = (type == 15) ? 2 : 1;
                actionPower = lastX;
            }
        }

        if (isFrame(hitFrame)) {
            boolean anySuccess = false;
            if (type == 15) {
                // The loops start at 1, so actors[0] is never tested. actors[1] uses tryKickPlayer
                // and the rest use tryThrow. selectedIndex ends on the last index hit this tick.
                for (int j = 1; j < level.actors.length; j++) {
                    Sprite target = level.actors[j];
                    if (j == 1) {
                        if (tryKickPlayer(target, actionPower, (byte) 5, (byte) 0)) {
                            anySuccess = true;
                            level.selectedIndex = j;
                        }
                    } else {
                        if (tryThrow(target, actionPower, (byte) 5, (byte) 0)) {
                            anySuccess = true;
                            level.selectedIndex = j;
                        }
                    }
                }
                // The miss sound plays only when no target was hit this tick. playEffect still
                // limits the state to one sound.
                if (!anySuccess) {
                    playEffect((byte) 0, 1);
                }
            } else {
                // The opponent tests actors[1] with tryPunchPlayer and the others with tryBlock.
                // It passes whether a unit is attached, so those helpers can spend its countdown,
                // and it plays no miss sound.
                for (int j = 1; j < level.actors.length; j++) {
                    Sprite target = level.actors[j];
                    if (j == 1) {
                        if (tryPunchPlayer(target, actionPower, attachedUnit != null)) {
                            level.selectedIndex = j;
                        }
                    } else {
                        if (tryBlock(target, actionPower, attachedUnit != null)) {
                            level.selectedIndex = j;
                        }
                    }
                }
            }
        }

        // When the level is mode 0 or 4 with subMode 3 and actors[1] has no tag left, the strike
        // ends in CLEAR. Otherwise STRIKE goes to STRIKE_2 and STRIKE_2 goes to STRIKE_3, each
        // only if this strike made contact and saw the attack input. STRIKE_3 always ends the
        // chain.
        if (isSequenceEnd()) {
            if (((level.mode == 0 && level.subMode == 3) || (level.mode == 4 && level.subMode == 3))
                    && level.actors[1].tag <= 0) {
                setAnim(STATE_CLEAR, direction);
            } else if (priority == STATE_STRIKE && hasContact && attackReady) {
                setAnim(STATE_STRIKE_2, direction);
            } else if (priority == STATE_STRIKE_2 && hasContact && attackReady) {
                setAnim(STATE_STRIKE_3, direction);
            } else {
                // A unit whose countdown is over is dropped only when the chain ends, so it stays
                // attached through the chained strikes.
                if (attachedUnit != null && attachedUnit.isCountdownOver()) {
                    detach();
                }
                setAnim(STATE_STAND, direction);
            }
        }
    }

    /**
     * Power is 40 from lastX and the hit test runs on frame 3 for both sides. Each tick the actor
     * travels 16 pixels in its facing, except on frame 6, and is lifted by JUMP_OFFSETS.
     */
    private void updateJumpSlash() {
        if (isFrame(1)) {
            hitFrame = (type == 15) ? 3 : 3;
            actionPower = lastX;
        }

        if (isFrame(hitFrame)) {
            boolean anySuccess = false;
            if (type == 15) {
                for (int j = 1; j < level.actors.length; j++) {
                    Sprite target = level.actors[j];
                    if (j == 1) {
                        // The player tests actors[1] with tryKickOpponent and the others with
                        // tryStrike. All of these accept only targets in states 0 to 3 plus 8 or
                        // 4, so a target already knocked into a reaction state is not hit again.
                        if (tryKickOpponent(target, actionPower, (byte) 5, (byte) 0)) {
                            anySuccess = true;
                            level.selectedIndex = j;
                        }
                    } else {
                        if (tryStrike(target, actionPower, (byte) 5, (byte) 0)) {
                            anySuccess = true;
                            level.selectedIndex = j;
                        }
                    }
                }
                if (!anySuccess) {
                    playEffect((byte) 0, 1);
                }
            } else {
                for (int j = 1; j < level.actors.length; j++) {
                    Sprite target = level.actors[j];
                    if (j == 1) {
                        if (tryStrikeAlt(target, actionPower, (byte) 1, (byte) 2)) {
                            level.selectedIndex = j;
                        }
                    } else {
                        if (tryStrike(target, actionPower, (byte) 1, (byte) 2)) {
                            level.selectedIndex = j;
                        }
                    }
                }
            }
        }

        // The end check runs before the movement and returns, so the last tick neither moves nor
        // lifts. The next state's setAnim clears layer.
        if (isSequenceEnd()) {
            if (((level.mode == 0 && level.subMode == 3) || (level.mode == 4 && level.subMode == 3))
                    && level.actors[1].tag <= 0) {
                setAnim(STATE_CLEAR, direction);
            } else {
                setAnim(STATE_STAND, direction);
            }
            return;
        }

        if (direction == 1) {
            if (!isFrame(6)) {
                move(16, 0);
                // For example, at frameIndex 2 layer becomes -42, the top of the arc.
                layer = JUMP_OFFSETS[frameIndex];
                clampPosition();
            }
        } else if (!isFrame(6)) {
            move(-16, 0);
            layer = JUMP_OFFSETS[frameIndex];
            clampPosition();
        }
    }

    /**
     * The player and the opponent use different box timing, hit helpers and clear conditions, so
     * the special splits by slot.
     */
    private void updateSpecial() {
        if (type == 15) {
            updatePlayerAttack();
        } else {
            updateOpponentAttack();
        }
    }

    /**
     * The attack and hit boxes swap sides every few frames: frames 2, 5 and 8 use the actor's own
     * facing and frames 1, 4 and 7 are mirrored, so the move reaches both sides. Other frames keep
     * the last boxes set. The hit test runs on every tick of the sequence, not on a single frame.
     */
    private void updatePlayerAttack() {
        byte dir = direction;
        boolean flip = (dir != 1);

        if (isFrame(2) || isFrame(5) || isFrame(8)) {
            setBox(ATTACK_BOX_PLAYER_CLINCH, flip);
            setHitBox(HIT_BOX_STAND, flip);
        } else if (isFrame(1) || isFrame(4) || isFrame(7)) {
            setBox(ATTACK_BOX_PLAYER_CLINCH, !flip);
            setHitBox(HIT_BOX_STAND, !flip);
        }

        if (isFrame(1)) {
            // The swing sound on frame 1 uses up this state's single sound, so hits from then on
            // are silent.
            playEffect((byte) 0, 1);
        }

        // A hit moves the target to a state outside what the helper accepts: tryClinch gives 5 or
        // 9 and tryGrapple gives 4. That way the tests on every tick strike each target once.
        for (int j = 1; j < level.actors.length; j++) {
            Sprite target = level.actors[j];
            if (j == 1) {
                if (tryClinch(target, actionPower, (byte) 5, (byte) 0)) {
                    scored = true;
                    level.selectedIndex = j;
                }
            } else {
                if (tryGrapple(target, actionPower, (byte) 5, (byte) 0)) {
                    scored = true;
                    level.selectedIndex = j;
                }
            }
        }

        if (isSequenceEnd()) {
            // A landed special costs this actor takeDamage(40), but not during the intro.
            if (scored && priority != STATE_INTRO) {
                takeDamage(40);
            }
            // Only mode 0 counts as clear for the player's special. The opponent version checks
            // mode 4.
            if (level.mode == 0 && level.subMode == 3 && level.actors[1].tag <= 0) {
                setAnim(STATE_CLEAR, direction);
            } else {
                setAnim(STATE_STAND, direction);
            }
        }
    }

    /**
     * The box side swaps on frames 1, 4 and 7 (own facing) and on frames 2 and 5 (mirrored). There
     * is no swing sound, and tryPunch's reaction states 5 and 9 lie outside what it accepts, so
     * actors[1] is hit once.
     */
    private void updateOpponentAttack() {
        byte dir = direction;
        boolean flip = (dir != 1);

        if (isFrame(1) || isFrame(4) || isFrame(7)) {
            setBox(ATTACK_BOX_SPECIAL, flip);
            setHitBox(HIT_BOX_OPPONENT, flip);
        } else if (isFrame(2) || isFrame(5)) {
            setBox(ATTACK_BOX_SPECIAL, !flip);
            setHitBox(HIT_BOX_OPPONENT, !flip);
        }

        for (int j = 1; j < level.actors.length; j++) {
            Sprite target = level.actors[j];
            if (j == 1) {
                if (tryPunch(target, actionPower, (byte) 1, (byte) 2)) {
                    scored = true;
                    level.selectedIndex = j;
                }
            } else {
                if (tryGrapple(target, actionPower, (byte) 1, (byte) 2)) {
                    scored = true;
                    level.selectedIndex = j;
                }
            }
        }

        if (isSequenceEnd()) {
            if (scored && priority != STATE_INTRO) {
                takeDamage(40);
            }
            if (level.mode == 4 && level.subMode == 3 && level.actors[1].tag <= 0) {
                setAnim(STATE_CLEAR, direction);
            } else {
                setAnim(STATE_STAND, direction);
            }
        }
    }

    /**
     * On the first tick any attached unit is dropped and the actor is pushed 4 pixels against its
     * facing. It returns to STAND on the third tick, when phase goes 0, 1, 2 and reaches 3.
     */
    private void updateHurt() {
        byte dir = direction;

        if (phase == 0) {
            boolean attached = (attachedUnit != null);
            if (attached) {
                detach();
                // At this point unitType is always TYPE_NONE. detach has just cleared it, or it
                // was already NONE, so the row 0 hurt sequence, 7, is used.
                setSequence(STATE_TO_BY_TYPE[unitType][priority]);
            }

            if (dir == 1) {
                move(-4, 0);
                clampPosition();
            } else {
                move(4, 0);
                clampPosition();
            }
        }

        phase++;
        if (phase >= 3) {
            setAnim(STATE_STAND, dir);
        }
    }

    /**
     * Frame 0 is skipped by bumping frameIndex. On frame 1 the unit is dropped, and the defeat
     * sound 8 plays when tag is gone. Frames 1 to 7 slide 10 pixels a tick opposite the facing,
     * lifted by DASH_OFFSETS. At the end the actor goes to STATE_KICK while tag remains and to
     * STATE_BLINK otherwise.
     */
    private void updateKnockdown() {
        if (isFrame(0)) {
            frameIndex++;
        }

        byte dir = direction;
        if (isFrame(1)) {
            if (attachedUnit != null) {
                detach();
            }
            if (tag <= 0) {
                playEffect((byte) 8, 1);
            }
        }

        if (isSequenceEnd()) {
            if (tag > 0) {
                setAnim(STATE_KICK, dir);
            } else {
                setAnim(STATE_BLINK, dir);
            }
        } else if (frameIndex >= 1 && frameIndex <= 7) {
            if (dir == 0) {
                move(10, 0);
                layer = DASH_OFFSETS[frameIndex];
                clampPosition();
            } else {
                move(-10, 0);
                layer = DASH_OFFSETS[frameIndex];
                clampPosition();
            }
        }
    }

    /**
     * The kick splits by slot like the special, each side using its own box timing and clear
     * condition.
     */
    private void updateKick() {
        if (type == 15) {
            updateKickPlayer();
        } else {
            updateKickOpponent();
        }
    }

    /**
     * Boxes use the facing on frames 1, 4 and 7 and are mirrored on 3 and 6, with the low crouch
     * hit box. Targets are tested on every tick except the last, with the 5 power set on entry.
     */
    private void updateKickPlayer() {
        byte dir = direction;
        boolean flip = (dir != 1);

        if (isFrame(1) || isFrame(4) || isFrame(7)) {
            setBox(ATTACK_BOX_PLAYER_KICK, flip);
            setHitBox(HIT_BOX_CROUCH, flip);
        } else if (isFrame(3) || isFrame(6)) {
            setBox(ATTACK_BOX_PLAYER_KICK, !flip);
            setHitBox(HIT_BOX_CROUCH, !flip);
        }

        if (isFrame(1)) {
            playEffect((byte) 0, 1);
        }

        if (isSequenceEnd()) {
            if (level.mode == 0 && level.subMode == 3 && level.actors[1].tag <= 0) {
                setAnim(STATE_CLEAR, direction);
            } else {
                setAnim(STATE_STAND, direction);
            }
        } else {
            for (int j = 1; j < level.actors.length; j++) {
                Sprite target = level.actors[j];
                if (j == 1) {
                    if (tryClinch(target, actionPower, (byte) 5, (byte) 0)) {
                        level.selectedIndex = j;
                    }
                } else {
                    if (tryGrapple(target, actionPower, (byte) 5, (byte) 0)) {
                        level.selectedIndex = j;
                    }
                }
            }
        }
    }

    /**
     * Boxes use the facing on frames 1 and 5 and are mirrored on frame 3. No swing sound plays, so
     * the first hit gets the state's sound.
     */
    private void updateKickOpponent() {
        byte dir = direction;
        boolean flip = (dir != 1);

        if (isFrame(1) || isFrame(5)) {
            setBox(ATTACK_BOX_KICK, flip);
            setHitBox(HIT_BOX_OPPONENT_KICK, flip);
        } else if (isFrame(3)) {
            setBox(ATTACK_BOX_KICK, !flip);
            setHitBox(HIT_BOX_OPPONENT_KICK, !flip);
        }

        if (isSequenceEnd()) {
            if (level.mode == 4 && level.subMode == 3 && level.actors[1].tag <= 0) {
                setAnim(STATE_CLEAR, direction);
            } else {
                setAnim(STATE_STAND, direction);
            }
        } else {
            for (int j = 1; j < level.actors.length; j++) {
                Sprite target = level.actors[j];
                if (j == 1) {
                    if (tryPunch(target, actionPower, (byte) 1, (byte) 2)) {
                        level.selectedIndex = j;
                    }
                } else {
                    if (tryGrapple(target, actionPower, (byte) 1, (byte) 2)) {
                        level.selectedIndex = j;
                    }
                }
            }
        }
    }

    /**
     * The actor flashes for 16 ticks, visible on even phases starting at 0. It then hides and sets
     * enabled, which stops update and makes every hit helper skip it.
     */
    private void updateBlink() {
        if (phase < 16) {
            visible = ((phase & 1) == 0);
            phase++;
        } else {
            visible = false;
            enabled = true;
        }
    }

    private void pickUpOrStrike() {
        // The first active, ready, unfinished pickup this actor overlaps is completed and the
        // actor picks it up. Without one it starts a strike.
        for (int j = 0; j < level.effects.length; j++) {
            FrameAnimator pickup = level.effects[j];
            if (pickup != null && pickup.active && !pickup.done && pickup.ready) {
                if (canReachPickup(level.effects[j])) {
                    // The scan stops at the first pickup reached, so only one is taken per press.
                    level.effects[j].attach(this);
                    setAnim(STATE_PICKUP, direction);
                    return;
                }
            }
        }
        setAnim(STATE_STRIKE, direction);
    }

    /**
     * The shared guard skips null, hidden, enabled and paused targets. States 0 to 3, or 8 facing
     * the same way as this actor, take damage, knock to state 4 facing this actor (direction 1
     * when the target is at or left of x), and may be flagged for a drop. State 8 facing the other
     * way takes no damage but still gets state 4 and a reaction animation and sound chosen by
     * slot.
     */
    private boolean tryGrapple(Sprite target, int value, byte hitAnim, byte soundId) {
        if (target == null || !target.visible || target.enabled || target.paused) {
            return false;
        }

        boolean hit = false;
        if (collidesWith(target)) {
            byte dir1 = direction;
            byte dir2 = target.direction;
            byte state = target.priority;

            if (state == 0 || state == 1 || state == 2 || state == 3
                    || (state == 8 && dir1 == dir2)) {
                hasContact = true;
                hit = true;
                target.takeDamage(value);
                target.playAnim(hitAnim);
                target.setOffset(0, -34);
                playEffect(soundId, 1);

                if (target.x <= x) {
                    target.setAnim((byte) 4, (byte) 1);
                } else {
                    target.setAnim((byte) 4, (byte) 0);
                }
                markDefeated(target);
            } else if (state == 8 && dir1 != dir2) {
                hasContact = true;
                hit = true;
                if (type == 15) {
                    target.playAnim((byte) 6);
                    playEffect((byte) 1, 1);
                } else {
                    target.playAnim((byte) 2);
                    playEffect((byte) 3, 1);
                }
                target.setOffset(10, -34);

                if (target.x <= x) {
                    target.setAnim((byte) 4, (byte) 1);
                } else {
                    target.setAnim((byte) 4, (byte) 0);
                }
            }
        }

        return hit;
    }

    /**
     * Accepts states 0 to 3 and 8 in either facing. It always knocks the target to state 4 with
     * the direction opposite to this actor's.
     */
    private boolean tryStrike(Sprite target, int value, byte hitAnim, byte soundId) {
        if (target == null || !target.visible || target.enabled || target.paused) {
            return false;
        }

        boolean hit = false;
        if (collidesWith(target)) {
            byte state = target.priority;
            if (state == 0 || state == 1 || state == 2 || state == 3 || state == 8) {
                hasContact = true;
                hit = true;
                target.takeDamage(value);
                target.playAnim(hitAnim);
                target.setOffset(0, -34);
                playEffect(soundId, 1);
                target.setAnim((byte) 4, (direction == 0) ? (byte) 1 : (byte) 0);
                markDefeated(target);
            }
        }

        return hit;
    }

    /**
     * Acceptance is the same as tryGrapple. The reaction depends on this actor's strike: STRIKE
     * and STRIKE_2 give state 3 when tag remains and 4 otherwise, and STRIKE_3 gives 5. A special
     * facing the other way takes no damage and is pushed 4, 8 or 12 pixels for STRIKE, STRIKE_2 or
     * STRIKE_3.
     */
    private boolean tryThrow(Sprite target, int value, byte hitAnim, byte soundId) {
        if (target == null || !target.visible || target.enabled || target.paused) {
            return false;
        }

        boolean hit = false;
        if (collidesWith(target)) {
            byte dir1 = direction;
            byte dir2 = target.direction;
            byte state = target.priority;

            if (state == 0 || state == 1 || state == 2 || state == 3
                    || (state == 8 && dir1 == dir2)) {
                hasContact = true;
                hit = true;
                target.takeDamage(value);
                target.playAnim(hitAnim);
                target.setOffset(0, -34);
                playEffect(soundId, 1);

                // The target is turned to the direction opposite this actor's.
                int anim = (dir1 == 0) ? 1 : 0;
                // After a STRIKE or STRIKE_2, a target with tag left goes idle and one at zero goes
                // to state 4. After STRIKE_3, the chain finisher, it goes to state 5. Other states
                // leave its animation alone.
                if (priority != STATE_STRIKE && priority != STATE_STRIKE_2) {
                    if (priority == STATE_STRIKE_3) {
                        target.setAnim((byte) 5, (byte) anim);
                    }
                } else if (target.tag > 0) {
                    target.setAnim((byte) 3, (byte) anim);
                } else {
                    target.setAnim((byte) 4, (byte) anim);
                }
                markDefeated(target);
            } else if (state == 8 && dir1 != dir2) {
                hasContact = true;
                hit = true;
                target.playAnim((byte) 6);
                target.setOffset(10, -34);
                playEffect((byte) 1, 1);

                if (priority == STATE_STRIKE) {
                    knockback(target, dir1, 4);
                } else if (priority == STATE_STRIKE_2) {
                    knockback(target, dir1, 8);
                } else if (priority == STATE_STRIKE_3) {
                    knockback(target, dir1, 12);
                }
            }
        }

        return hit;
    }

    /**
     * Accepts states 0 to 4 and does not flag drops. A type 11 target with no tag left goes to
     * state 9, and any other target goes to 5, facing this actor.
     */
    private boolean tryClinch(Sprite target, int value, byte hitAnim, byte soundId) {
        if (target == null || !target.visible || target.enabled || target.paused) {
            return false;
        }

        boolean hit = false;
        if (collidesWith(target)) {
            byte state = target.priority;
            if (state == 0 || state == 1 || state == 2 || state == 3 || state == 4) {
                hasContact = true;
                hit = true;
                target.takeDamage(value);
                target.playAnim(hitAnim);
                target.setOffset(0, -34);
                playEffect(soundId, 1);

                int anim = (target.type == 11 && target.tag <= 0) ? 9 : 5;
                target.setAnim((byte) anim, (target.x <= x) ? (byte) 1 : (byte) 0);
            }
        }

        return hit;
    }

    /**
     * STRIKE and STRIKE_2 send a target with tag to 4, a type 11 target without tag to 9 and
     * others to 5. STRIKE_3 sends a type 11 target without tag to 9 and others to 6. For any other
     * priority, state still holds the target's own priority, so setAnim re-enters that state.
     */
    private boolean tryKickPlayer(Sprite target, int value, byte hitAnim, byte soundId) {
        if (target == null || !target.visible || target.enabled || target.paused) {
            return false;
        }

        boolean hit = false;
        if (collidesWith(target)) {
            byte state = target.priority;
            if (state == 0 || state == 1 || state == 2 || state == 3 || state == 4) {
                hasContact = true;
                hit = true;
                target.takeDamage(value);
                target.playAnim(hitAnim);
                target.setOffset(0, -34);
                playEffect(soundId, 1);

                int anim = (direction == 0) ? 1 : 0;
                if (priority != STATE_STRIKE && priority != STATE_STRIKE_2) {
                    if (priority == STATE_STRIKE_3) {
                        if (target.type == 11 && target.tag <= 0) {
                            state = 9;
                        } else {
                            state = 6;
                        }
                    }
                } else if (target.tag > 0) {
                    state = 4;
                } else if (target.type == 11) {
                    state = 9;
                } else {
                    state = 5;
                }
                target.setAnim(state, (byte) anim);
            }
        }

        return hit;
    }

    /**
     * setAnim, setModeAction and checkLevelUp re-arm soundReady, so each state plays only the
     * first sound requested.
     */
    private void playEffect(byte effectId, int times) {
        if (soundReady) {
            stage.playSound(effectId, times);
            soundReady = false;
        }
    }

    /**
     * The jump-slash hit on actors[1] ignores the chain. A type 11 target with no tag left goes to
     * 9 and any other goes to 5, facing opposite this actor.
     */
    private boolean tryKickOpponent(Sprite target, int value, byte hitAnim, byte soundId) {
        if (target == null || !target.visible || target.enabled || target.paused) {
            return false;
        }

        boolean hit = false;
        if (collidesWith(target)) {
            byte state = target.priority;
            if (state == 0 || state == 1 || state == 2 || state == 3 || state == 4) {
                hasContact = true;
                hit = true;
                target.takeDamage(value);
                target.playAnim(hitAnim);
                target.setOffset(0, -34);
                playEffect(soundId, 1);

                int anim = (direction == 0) ? 1 : 0;
                if (target.type == 11 && target.tag <= 0) {
                    target.setAnim((byte) 9, (byte) anim);
                } else {
                    target.setAnim((byte) 5, (byte) anim);
                }
            }
        }

        return hit;
    }

    /**
     * This is the opponent's strike on actors other than actors[1]. Reactions and knockback match
     * tryThrow. A STRIKE whose attached unit still has countdown left spends one count and uses
     * reaction animation 3 with sound 0, or 4 with sound 1 when the target is in state 8 facing
     * the other way.
     */
    private boolean tryBlock(Sprite target, int value, boolean hasUnit) {
        if (target == null || !target.visible || target.enabled || target.paused) {
            return false;
        }

        boolean hit = false;
        if (collidesWith(target)) {
            byte dir1 = direction;
            byte dir2 = target.direction;
            byte state = target.priority;

            if (state == 0 || state == 1 || state == 2 || state == 3
                    || (state == 8 && dir1 == dir2)) {
                hasContact = true;
                hit = true;
                target.takeDamage(value);

                // hasUnit is tested first and the caller passes attachedUnit != null, so
                // attachedUnit is non-null by the time isCountdownOver runs.
                if (hasUnit && priority == STATE_STRIKE && !attachedUnit.isCountdownOver()) {
                    attachedUnit.countDown();
                    target.playAnim((byte) 3);
                    playEffect((byte) 0, 1);
                } else {
                    target.playAnim((byte) 1);
                    playEffect((byte) 2, 1);
                }

                target.setOffset(0, -34);
                int anim = (dir1 == 0) ? 1 : 0;
                if (priority != STATE_STRIKE && priority != STATE_STRIKE_2) {
                    if (priority == STATE_STRIKE_3) {
                        target.setAnim((byte) 5, (byte) anim);
                    }
                } else if (target.tag > 0) {
                    target.setAnim((byte) 3, (byte) anim);
                } else {
                    target.setAnim((byte) 4, (byte) anim);
                }
                markDefeated(target);
            } else if (state == 8 && dir1 != dir2) {
                hasContact = true;
                hit = true;

                if (hasUnit && priority == STATE_STRIKE && !attachedUnit.isCountdownOver()) {
                    attachedUnit.countDown();
                    target.playAnim((byte) 4);
                    playEffect((byte) 1, 1);
                } else {
                    target.playAnim((byte) 2);
                    playEffect((byte) 3, 1);
                }

                target.setOffset(10, -34);
                if (priority == STATE_STRIKE) {
                    knockback(target, dir1, 4);
                } else if (priority == STATE_STRIKE_2) {
                    knockback(target, dir1, 8);
                } else if (priority == STATE_STRIKE_3) {
                    knockback(target, dir1, 12);
                }
            }
        }

        return hit;
    }

    /**
     * Also accepts the knockdown and kick states, 10 and 11. The target goes to 5 while tag
     * remains and to 9 once it is gone, facing this actor.
     */
    private boolean tryPunch(Sprite target, int value, byte hitAnim, byte soundId) {
        if (target == null || !target.visible || target.enabled || target.paused) {
            return false;
        }

        boolean hit = false;
        if (collidesWith(target)) {
            byte state = target.priority;
            if (state == 0 || state == 1 || state == 2 || state == 3
                    || state == 10 || state == 4 || state == 11) {
                hasContact = true;
                hit = true;
                target.takeDamage(value);
                target.playAnim(hitAnim);
                target.setOffset(0, -34);
                playEffect(soundId, 1);
                target.setAnim((target.tag > 0) ? (byte) 5 : (byte) 9, (target.x <= x) ? (byte) 1 : (byte) 0);
            }
        }

        return hit;
    }

    /**
     * Handles the countdown the same way tryBlock does. STRIKE and STRIKE_2 give 4 with tag left
     * and 9 without, and STRIKE_3 gives 6 or 9. Any other priority leaves state as the target's
     * own and re-enters it.
     */
    private boolean tryPunchPlayer(Sprite target, int value, boolean hasUnit) {
        if (target == null || !target.visible || target.enabled || target.paused) {
            return false;
        }

        boolean hit = false;
        if (collidesWith(target)) {
            byte state = target.priority;
            byte dir = direction;

            if (state == 0 || state == 1 || state == 2 || state == 3
                    || state == 10 || state == 4 || state == 11) {
                hasContact = true;
                hit = true;
                target.takeDamage(value);

                if (hasUnit && priority == STATE_STRIKE && !attachedUnit.isCountdownOver()) {
                    attachedUnit.countDown();
                    target.playAnim((byte) 3);
                    playEffect((byte) 0, 1);
                } else {
                    target.playAnim((byte) 1);
                    playEffect((byte) 2, 1);
                }

                target.setOffset(0, -34);
                int anim = (dir == 0) ? 1 : 0;

                if (priority != STATE_STRIKE && priority != STATE_STRIKE_2) {
                    if (priority == STATE_STRIKE_3) {
                        if (target.tag > 0) {
                            state = 6;
                        } else {
                            state = 9;
                        }
                    }
                } else if (target.tag > 0) {
                    state = 4;
                } else {
                    state = 9;
                }
                target.setAnim(state, (byte) anim);
            }
        }

        return hit;
    }

    /**
     * Like tryPunch, except the target's direction is opposite this actor's rather than taken from
     * the two positions.
     */
    private boolean tryStrikeAlt(Sprite target, int value, byte hitAnim, byte soundId) {
        if (target == null || !target.visible || target.enabled || target.paused) {
            return false;
        }

        boolean hit = false;
        if (collidesWith(target)) {
            byte state = target.priority;
            byte dir = direction;

            if (state == 0 || state == 1 || state == 2 || state == 3
                    || state == 10 || state == 4 || state == 11) {
                hasContact = true;
                hit = true;
                target.takeDamage(value);
                target.playAnim(hitAnim);
                target.setOffset(0, -34);
                playEffect(soundId, 1);

                int anim = (dir == 0) ? 1 : 0;
                target.setAnim((target.tag > 0) ? (byte) 5 : (byte) 9, (byte) anim);
            }
        }

        return hit;
    }

    /**
     * pushDir 0 moves the target toward smaller x. No clamp is applied here.
     */
    private void knockback(Sprite target, byte pushDir, int step) {
        if (pushDir == 0) {
            target.move(-step, 0);
        } else {
            target.move(step, 0);
        }
    }

    /**
     * The cast needs the target to be a Creature whenever its tag has dropped to zero or below, or
     * it throws ClassCastException.
     */
    private void markDefeated(Sprite target) {
        if (target.tag <= 0) {
            ((Creature) target).hasDrop = true;
        }
    }

    private void clearAttack() {
        hasContact = false;
        attackReady = false;
    }

    /**
     * The result is capped at anchor but has no floor. For example, with anchor 220, tag 200 and
     * amount 50, tag ends at 220.
     */
    public final void heal(int amount) {
        tag += amount;
        if (tag > anchor) {
            tag = anchor;
        }
    }

    /**
     * lastY reduces every hit. For example, amount 40 with lastY 5 lowers tag by 35. If lastY
     * exceeds amount, tag rises. tag can go below zero, which is why callers test tag <= 0.
     */
    public final void takeDamage(int amount) {
        tag -= amount - lastY;
    }

    private void checkLevelUp() {
        // Stops at the last LEVEL_PROGRESS row, so rank never goes past 4. A call advances at
        // most one row. If one addProgress jumps from 0 to 40000, rank becomes 1, and it becomes
        // 2 only on a later call.
        if (rank >= LEVEL_PROGRESS.length - 1) {
            return;
        }
        // The re-armed soundReady lets level-up sound 7 play even if this state already used its
        // one sound.
        if (progress >= LEVEL_PROGRESS[rank + 1][0]) {
            rank++;
            levelUp = true;
            pauseFor(20);
            soundReady = true;
            playEffect((byte) 7, 1);
        }
    }

    /**
     * progress is never reset in this class, so it keeps counting across resets toward the
     * thresholds in LEVEL_PROGRESS.
     */
    public final void addProgress(int amount) {
        progress += amount;
        checkLevelUp();
    }

    public final void incrementStreak() {
        streak++;
        if (streak > bestStreak) {
            bestStreak = streak;
        }
    }

    public final void resetStreak() {
        streak = 0;
    }

    /**
     * Only animate calls this. resetForLevel clears streak but keeps bestStreak.
     */
    private void resetStats() {
        bestStreak = 0;
        streak = 0;
    }

    /**
     * Any unit already held is dropped at this actor's position before the new one is taken. A
     * null unit only drops the current one.
     */
    public final void attach(FrameAnimator unit) {
        if (unit == null) {
            detach();
            return;
        }
        detach();
        attachedUnit = unit;

        byte ut = attachedUnit.type;
        // A unit type other than 7, 5 or 6 leaves unitType at TYPE_NONE with attachedUnit set.
        // isUnitConsistent is then false, so hasAttached returns false and detach does nothing.
        if (ut == 7) {
            unitType = TYPE_KNIGHT;
        } else if (ut == 5) {
            unitType = TYPE_KING;
        } else if (ut == 6) {
            unitType = TYPE_QUEEN;
        }
    }

    /**
     * The unit is placed at this actor's x and y, set to phase 1 and made active and not done,
     * which are two of the three flags pickUpOrStrike requires.
     */
    public final void detach() {
        if (!isUnitConsistent()) {
            return;
        }
        if (attachedUnit != null) {
            attachedUnit.setBase(x, y);
            attachedUnit.setPhase((byte) 1);
            attachedUnit.active = true;
            attachedUnit.done = false;
            attachedUnit = null;
            unitType = TYPE_NONE;
        }
    }

    public final boolean hasAttached() {
        if (!isUnitConsistent()) {
            return false;
        }
        return (attachedUnit != null);
    }

    /**
     * Returns true when both fields are empty (null and TYPE_NONE) or both are set.
     */
    private boolean isUnitConsistent() {
        if ((attachedUnit == null) == (unitType == TYPE_NONE)) {
            return true;
        }
        return false;
    }

    /**
     * While paused the sprite shows on even pauseTime values and hides on odd ones. Once the count
     * drops below zero it resumes and is forced visible.
     */
    private void tickCounter() {
        if (paused) {
            visible = ((pauseTime & 1) == 0);
            pauseTime--;
            if (pauseTime < 0) {
                resume();
                visible = true;
            }
        }
    }

    /**
     * Progress and rank are left alone. attachedUnit is cleared without detach, so a held unit is
     * not put back at the actor's position.
     */
    private void resetForLevel() {
        layer = 0;
        setCollideRange(8);

        // anchor is the tag ceiling for the current rank, and tag starts full. At rank 1 both
        // are 220. Because rank is static, a level-up on one actor changes the ceiling every
        // actor gets on its next reset.
        anchor = LEVEL_PROGRESS[rank][1];
        tag = anchor;
        levelUp = false;
        resetStreak();
        unitType = TYPE_NONE;
        attachedUnit = null;
        visible = true;
        enabled = false;

        prevX = x;
        prevY = y;
        soundReady = true;
    }

    /**
     * Only the rectangle overlap decides the result. The vertical check is a rejection that runs
     * first.
     */
    private boolean canReachPickup(FrameAnimator pickup) {
        if (pickup == null) {
            return false;
        }

        short[] bounds = pickup.getSize();
        short halfHeight = getHalfHeight();

        // A quick vertical rejection runs on baseY before the full rectangle test. The hit box is
        // lifted by layer so jumps are counted.
        if (pickup.baseY + bounds[1] < y - halfHeight || pickup.baseY - bounds[0] > y + halfHeight) {
            return false;
        }

        return ResourceLoader.rectsOverlap(
                hitBox[0] + x, hitBox[1] + y + layer, hitBox[2], hitBox[3],
                pickup.currentAnchor[0] + pickup.baseX, pickup.currentAnchor[1] + pickup.baseY + pickup.offsetY, pickup.currentAnchor[2], pickup.currentAnchor[3]
        );
    }

    /**
     * Only x is corrected, and the result is true when it was. Example at the right edge with
     * bound 480 and HIT_BOX_STAND: x 470 gives a box right of 482, so x becomes 480 + 14 - 26 =
     * 468.
     */
    public final boolean clampPosition() {
        boolean moved = false;
        // With bounds {0, 480} and HIT_BOX_STAND, x is held to 14 through 468.
        int boxLeft = x + hitBox[0];
        int boxRight = boxLeft + hitBox[2];
        short leftBound = Game.stageLayout[level.mode][level.subMode][0];
        // While blinking (section cleared) the right bound is extended by 200.
        int rightBound = Game.stageLayout[level.mode][level.subMode][1] + (level.blinking ? 200 : 0);

        if (boxLeft < leftBound) {
            moved = true;
            x = leftBound - hitBox[0];
        } else if (boxRight > rightBound) {
            moved = true;
            x = rightBound - hitBox[0] - hitBox[2];
        }

        return moved;
    }
}
