/*
 * Drives an enemy that fights the player, who is read from level.actors[0]. Each update tick runs
 * a state machine on the state number held in priority: it moves the sprite, applies damage and
 * knockback to the player, and either switches state with setAnim or advances the animation with
 * nextFrame. animate must be called before use. It sets the shared hpBonus, runs initStage to load
 * stats for slots 11 to 14, then calls setAnim and sets the position. Slot 14 has its own attacks:
 * a double melee hit, a hold that drags the player, a close hit and a counter hit. Slots 11 to 13
 * share a strike and a 90 px dash. paint draws effectCount afterimages behind the sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Sprite {

    /**
     * When true, a walk in state 1 moves the enemy vertically toward the side recorded in
     * playerAbove instead of horizontally. It is rerolled at random each time a walk is chosen.
     */
    boolean turning = false;
    /**
     * Sampled by checkPlayerAbove only when a vertical walk is chosen, and not refreshed while
     * that walk lasts.
     */
    boolean playerAbove = false;
    /**
     * Number of afterimages paint draws behind the sprite. Attacks set it, and several states
     * reset it to 0.
     */
    private int effectCount = 0;
    /**
     * Shared by every Enemy but used only as scratch: each write is copied straight into
     * actionTimer, so it carries nothing from one enemy to the next.
     */
    private static int nextActionDelay = 0;
    /**
     * Extra starting tag added in initStage. animate sets it to hardHpBonus or 0 before every
     * initStage.
     */
    private static int hpBonus = 0;
    private static int hardHpBonus = 100;
    /**
     * Added to slot 11 to 13 attack damage when hardMode is set. For example, slot 12's dash deals
     * 60 + 20 = 80.
     */
    private static int hardDamageBonus = 20;
    /**
     * Travel sign for stepAlongPath: 1 moves by +dx and any other value by -dx. It starts at -1
     * and is set on frame 0 of states 5, 6 and 9 to the side opposite the state 1 walking
     * direction. reverseAtEdges flips it during state 9.
     */
    private byte moveDirection = (byte)-1;
    /**
     * Raised while a slot 11 or slot 14 enemy is in state 7. Those slots are not removed here,
     * unlike slots 12 and 13, which blink and then set enabled.
     */
    public boolean defeated = false;
    // per slot 11..13: base hp, attack-2 damage, attack-3 damage, scoreValue
    int[][] stageStats = {{400, 35, 60, 2000}, {300, 40, 60, 1500}, {300, 40, 60, 1500}};
    /**
     * One row per frame of state 5: the horizontal step taken along moveDirection and the value
     * written to layer. Frame 2 moves 15 px and sets layer to -20, and the eight frames travel 65
     * px in all.
     */
    private static final int[][] walkSteps = {{5, 0}, {15, -10}, {15, -20}, {15, -10}, {5, 0}, {5, -10}, {5, 0}, {0, 0}};
    /**
     * One row per frame of state 6, in the same layout as walkSteps. The eight frames travel 120
     * px against 65 for walkSteps, with the same layer values.
     */
    private static final int[][] runSteps = {{15, 0}, {25, -10}, {25, -20}, {25, -10}, {10, 0}, {10, -10}, {10, 0}, {0, 0}};
    /**
     * One row per frame of state 9: the x step along moveDirection and the layer value. The two
     * trailing zero rows hold the enemy still on the last frames.
     */
    private static final int[][] jumpPath = {{20, -18}, {4, -18}, {3, -19}, {4, -19}, {4, -20}, {4, -20}, {3, -20}, {4, -21}, {4, -21}, {3, -22}, {4, -22}, {2, -19}, {3, -16}, {2, -13}, {2, -10}, {3, -7}, {2, -4}, {3, -1}, {2, 2}, {2, 5}, {3, 8}, {0, 11}, {2, -1}, {2, -2}, {3, -4}, {4, -5}, {4, -7}, {4, -8}, {3, -10}, {4, -11}, {4, -10}, {5, -8}, {4, -7}, {5, -5}, {4, -4}, {5, -2}, {4, -1}, {0, 0}, {0, 0}};
    /**
     * One row per frame of state 2 for slot 14: lunge distance, gap the player is placed at on a
     * hit, damage, extra damage with hardMode, and afterimage count. A hit on frame 1 deals 25, or
     * 35 with hardMode.
     */
    private static int[][] meleeParams = {{0, -1, 0, 0, 0}, {30, 30, 25, 10, 6}, {30, 30, 25, 10, 6}, {0, 30, 0, 0, 4}, {0, 30, 0, 0, 4}, {0, 30, 0, 0, 0}};
    /**
     * One row per frame of state 3 for slot 14: x step, y step, distance the player is held in
     * front, damage, and extra damage with hardMode. Frames 0 to 39 deal 100 in total, 120 with
     * hardMode, and the sequence must not run past 42 frames.
     */
    private static int[][] lungeParams = {{0, 0, 38, 0, 0}, {0, 0, 19, 0, 0}, {0, 0, 19, 0, 0}, {0, 0, 44, 0, 0}, {0, 5, 44, 0, 0}, {0, -5, 38, 0, 0}, {0, 5, 38, 0, 0}, {0, -5, 38, 0, 0}, {0, 0, 38, 0, 0}, {0, 0, 31, 0, 0}, {0, 5, 31, 0, 0}, {0, -5, 31, 15, 3}, {0, 5, 31, 0, 0}, {0, 0, 40, 0, 0}, {0, 0, 40, 0, 0}, {0, 0, 35, 0, 0}, {0, 0, 26, 0, 0}, {0, 0, 20, 10, 3}, {0, 0, 16, 0, 0}, {0, 0, 16, 10, 3}, {0, -5, 16, 0, 0}, {0, 5, 16, 0, 0}, {0, -5, 22, 0, 0}, {0, 0, 28, 0, 0}, {0, 0, 38, 15, 3}, {0, 0, 38, 0, 0}, {0, 0, 38, 15, 3}, {-3, 0, 38, 0, 0}, {0, 0, 38, 0, 0}, {0, 0, 38, 0, 0}, {0, 0, 38, 0, 0}, {38, 0, 32, 0, 0}, {0, 0, 38, 0, 0}, {5, 0, 40, 0, 0}, {-5, 0, 40, 0, 0}, {5, 0, 40, 0, 0}, {-5, 0, 40, 15, 3}, {5, 0, 40, 0, 0}, {0, 0, 40, 0, 0}, {0, 0, 40, 20, 2}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    /**
     * Body box for slots 11 to 13; walkBox serves the other slots. Each is set once in initStage
     * through applyHitBox.
     */
    private static int[] idleBox = {-25, -63, 52, 66};
    private static int[] walkBox = {-19, -58, 38, 58};
    /**
     * First contact test for slots 11 to 13. A hit on it starts the state 2 strike, and the random
     * choice also sets it before a strike.
     */
    private static int[] attackBox = {-41, -60, 105, 60};
    /**
     * Second contact test for slots 11 to 13, tried only when attackBox misses. Contact starts the
     * state 3 dash.
     */
    private static int[] guardBox = {0, -55, 155, 26};
    /**
     * Second contact test for slot 14, tried after reachBox. Contact starts state 2 in 95 of 100
     * ticks.
     */
    private static int[] dodgeBox = {0, -52, 64, 24};
    /**
     * First contact test for slot 14 and its resting box. initStage sets it, and the end of state
     * 8 restores it.
     */
    private static int[] reachBox = {0, -51, 32, 32};
    private static int[] knockBox = {-52, -78, 94, 78};
    /**
     * Maps a state number to a sequence number, with one row per slot from 11 to 14. Every row is
     * the identity, so state n plays sequence n.
     */
    private static final byte[][] frameMap = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
    /**
     * Ticks left before the next idle or walk decision. States 0, 1 and 11 count it down, and a
     * new random choice is made only once it is 0 or less.
     */
    private int actionTimer;
    /**
     * Dead zone for chasePlayer: the enemy turns only when the player is more than this many
     * pixels to one side. It is 15 for slots 11 to 13 and 12 otherwise.
     */
    private int attackRange = 0;
    private int stateIndex;
    private int blinkCount = 0;
    /**
     * State 4 ends on the tick chargeCounter reaches this value, so it lasts attackDelay + 1
     * updates: 11 for slots 11 to 13 and 9 for the others.
     */
    private int attackDelay = 0;
    private int chargeCounter = 0;
    /**
     * Set from stageStats column 3, or 4000 for other slots; nothing here reads it.
     */
    public int scoreValue;

    public Enemy(GameCanvas canvas, Game game) {
        super(canvas, game);
    }

    /**
     * Enters a state. priority holds the state number that every branch of update tests, and the
     * direction is set before the sequence is chosen.
     */
    public final void setAnim(byte priority, byte dir) {
        this.priority = priority;
        stateIndex = priority;
        setDirection(dir);
        // frameMap is indexed by type - 11, so only slots 11 to 14 are valid. The rows for
        // slots 11 to 13 hold 10 entries, so states 10 and 11 exist only for slot 14 and would
        // throw for the others.
        setSequence((short)frameMap[(this.type - 11)][stateIndex]);
    }

    /**
     * Lowers tag, the remaining hp, by damage minus lastY. initStage sets lastY to 0, so the full
     * damage is taken: 35 from a tag of 400 leaves 365.
     */
    public final void takeDamage(int damage) {
        tag -= (damage - lastY);
    }

    /**
     * Resets an enemy for reuse by clearing the charge, blink, layer and defeated state. It leaves
     * enabled false so update runs again. Normally reached through animate, which sets hpBonus
     * first.
     */
    protected final void initStage(byte slot, Image sheet, short[][] frames, short[][] boxes, short[] hitboxes) {
        this.type = slot;
        setSheet(sheet, frames, boxes, hitboxes);
        this.chargeCounter = 0;
        blinkCount = 0;
        layer = 0;
        defeated = false;
        // Slots 11 to 13 take stats from stageStats; every other slot gets fixed values and the
        // walkBox and reachBox boxes.
        if(this.type == 11 || this.type == 12 || this.type == 13) {
            // anchor keeps the full hp and tag the current hp. Without a bonus, slot 12 starts at
            // 300 and is worth 1500.
            anchor = stageStats[this.type - 11][0] + hpBonus;
            tag = anchor;
            lastY = 0;
            scoreValue = stageStats[this.type - 11][3];
            attackDelay = 10;
            actionTimer = 5;
            attackRange = 15;
            speed = 5;
            applyHitBox(idleBox);
            applyBox(attackBox);
        } else {
            // Any slot outside 11 to 13 gets 500 hp plus the bonus and is worth 4000. It also gets
            // a shorter attackDelay and actionTimer, so it recovers and decides faster.
            anchor = 500 + hpBonus;
            tag = anchor;
            lastY = 0;
            scoreValue = 4000;
            attackDelay = 8;
            actionTimer = 3;
            attackRange = 12;
            speed = 5;
            applyHitBox(walkBox);
            applyBox(reachBox);
        }
        // Restores visibility that the state 7 blink may have left false.
        visible = true;
        enabled = false;
    }

    /**
     * Draws the afterimages first, so the sprite from super.paint lands on top. Each copy uses a
     * fixed frame, 10 for slot 14 and 26 otherwise, and sits j spacings behind, on the +x side
     * when direction is 0. With effectCount 3 and a 30 px spacing, the copies fall at x+90, x+60
     * and x+30, in that order.
     */
    public final void paint(Graphics g) {
        int offsetY = 0;
        if(type == 14) {
            if(effectCount > 0) {
                for(int j = effectCount; j >= 1; ) {
                    offsetY = 0;
                    int drawY = y + offsetY;
                    if(direction == 0) {
                        paintFrame(g, (short)10, x + j * 10, drawY, 0, true);
                    } else {
                        paintFrame(g, (short)10, x - j * 10, drawY, 0, false);
                    }
                    j--;
                }
            }
        } else if(effectCount > 0) {
            for(int j = effectCount; j >= 1; ) {
                offsetY = 0;
                int drawY = y + offsetY;
                if(direction == 0) {
                    paintFrame(g, (short)26, x + j * 30, drawY, 0, true);
                } else {
                    paintFrame(g, (short)26, x - j * 30, drawY, 0, false);
                }
                j--;
            }
        }
        super.paint(g);
    }

    // Reverses the horizontal travel direction at the edges of the visible area
    private void reverseAtEdges() {
        int mapLeft = level.scrollX;
        int mapRight = mapLeft + 176;
        // Only the edge ahead is tested: travel toward +x checks mapRight, and any other value
        // checks mapLeft. With scrollX 40, an enemy moving +x at 220 is set back to 216 and turned
        // around.
        if((int)moveDirection == 1) {
            if(x >= mapRight) {
                x = mapRight;
                moveDirection = 0;
                return;
            }
        } else if(x <= mapLeft) {
            x = mapLeft;
            moveDirection = 1;
        }
    }

    /**
     * Applies one row of the current state's table, indexed by frameIndex, so each table must have
     * a row for every frame of its sequence. dx is applied along moveDirection. dy is written to
     * layer rather than added to y, so y itself is never changed here.
     */
    private void stepAlongPath() {
        if(frameIndex >= frameSeq.length) {
            return;
        }
        // States other than 5, 6 and 9 would keep -1, but update calls this only from those three
        // states.
        int dx = -1;
        int dy = -1;
        byte state;
        if((state = (byte)priority) == 5) {
            dx = walkSteps[frameIndex][0];
            dy = walkSteps[frameIndex][1];
        } else if((int)state == 6) {
            dx = runSteps[frameIndex][0];
            dy = runSteps[frameIndex][1];
        } else if((int)state == 9) {
            dx = jumpPath[frameIndex][0];
            dy = jumpPath[frameIndex][1];
            // Only state 9 turns around at the screen edges, and it does so before the step is
            // applied.
            reverseAtEdges();
        }
        if((int)moveDirection == 1) {
            move(dx, 0);
        } else {
            move(-dx, 0);
        }
        layer = dy;
    }

    private void checkPlayerAbove() {
        // playerAbove is true only when the player's y is smaller, so a vertical walk with
        // playerAbove set moves by -speed toward the player.
        if(level.actors[0].y >= y) {
            playerAbove = false;
            return;
        } else if(level.actors[0].y < y) {
            playerAbove = true;
        }
    }

    /**
     * With attackRange 15 and the player at x 100, an enemy at 80 turns to direction 1 because 85
     * > 80. At 90, neither test passes, so the direction is kept.
     */
    private void chasePlayer() {
        if(level.actors[0].x - attackRange > x) {
            setDirection((byte)1);
            return;
        } else if(level.actors[0].x + attackRange < x) {
            setDirection((byte)0);
            return;
        }
    }

    /**
     * Depends on the box last passed to applyBox, so callers set the box before calling. The
     * player must overlap it, have enabled false, and be in none of states 0, 10 or 12. Callers
     * check paused separately.
     */
    private boolean canAttackPlayer() {
        byte targetState = level.actors[0].priority;
        return collidesWith(level.actors[0]) && !level.actors[0].enabled && targetState != 0 && targetState != 12 && targetState != 10;
    }

    /**
     * Leaves an existing idle state alone so its actionTimer keeps counting down. Any other state
     * is replaced by idle with 5 ticks.
     */
    private void goIdle() {
        if(priority != 0) {
            actionTimer = 5;
            setAnim((byte)0, direction);
        }
    }

    /**
     * Tests x against the limits for the current mode and subMode, with index 0 the lower bound
     * and index 1 the upper. Sets speed as a side effect: 8 outside and 5 inside, so a walk taken
     * outside the bounds moves faster.
     */
    private boolean isOutsideZone() {
        int zoneY = 0;
        boolean outOfRange = false;
        if(x > Game.stageLayout[level.mode][level.subMode][1] || x < Game.stageLayout[level.mode][level.subMode][0]) {
            outOfRange = true;
            zoneY = 8;
        } else {
            zoneY = type == 14 ? 5 : 5;
        }
        speed = zoneY;
        return outOfRange;
    }

    /**
     * Runs once per tick. It returns at once when this enemy is enabled, which the state 7 blink
     * sets, or when actors[0] is empty. Most switches to a new state return straight after setAnim
     * and skip nextFrame. The outside-zone walk and goIdle are still followed by nextFrame.
     */
    public final void update() {
        if(enabled) {
            return;
        }
        if(level.actors[0] == null) {
            return;
        }
        prevX = x;
        prevY = y;
        // slot 14 has its own set of attacks
        if(type == 14) {
            // Recoil: on the first tick only, the enemy is pushed 5 px opposite its state 1
            // walking direction. It then waits until chargeCounter reaches attackDelay (8), which
            // takes 9 ticks.
            if(priority == 4) {
                if(chargeCounter == 0) {
                    effectCount = 0;
                    if(direction == 0) {
                        move(5, 0);
                    } else {
                        move(-5, 0);
                    }
                }
                if(chargeCounter >= attackDelay) {
                    chargeCounter = 0;
                    // nextPositiveInt() % 3 + 1 gives an idle of 1 to 3 ticks before the next
                    // decision.
                    nextActionDelay = (ResourceLoader.nextPositiveInt() % 3) + 1;
                    actionTimer = nextActionDelay;
                    setAnim((byte)0, direction);
                    return;
                }
                chargeCounter++;
            } else if(priority != 5 && priority != 6 && priority != 9) {
                // Slot 14 is never removed here. State 7 only zeroes actionTimer and raises
                // defeated on every tick it remains in that state.
                if(priority == 7) {
                    actionTimer = 0;
                    defeated = true;
                } else if(priority == 2) {
                    // meleeParams has rows for frames 0 to 5 only, so later frames keep the last
                    // afterimage count.
                    if(frameIndex <= 5) {
                        effectCount = meleeParams[frameIndex][4];
                    }
                    // Frames 1 and 2 each lunge by column 0 toward the walking side, whether or
                    // not the blow lands. Both frames can hit, for up to 50 damage, or 70 with
                    // hardMode.
                    if(isFrame(1) || isFrame(2)) {
                        int lungeDist = meleeParams[frameIndex][0];
                        if(!canAttackPlayer() || level.actors[0].paused) {
                            if(direction == 0) {
                                move(-lungeDist, 0);
                            } else {
                                move(lungeDist, 0);
                            }
                        } else {
                            stage.playSound(2, 1);
                            if(ResourceLoader.hardMode) {
                                lastX = meleeParams[frameIndex][2] + meleeParams[frameIndex][3];
                            } else {
                                lastX = meleeParams[frameIndex][2];
                            }
                            level.actors[0].takeDamage(lastX);
                            if(direction == 0) {
                                // The player is turned to face the enemy, which is the opposite of
                                // the enemy's direction.
                                level.actors[0].setDirection((byte)1);
                            } else {
                                level.actors[0].setDirection((byte)0);
                            }
                            level.actors[0].setAnim((byte)9, (byte)level.actors[0].direction);
                            int knockback = meleeParams[frameIndex][1];
                            if(direction == 0) {
                                move(-lungeDist, 0);
                                // The player is placed knockback px ahead. When clampPosition
                                // returns true, the enemy moves to sit exactly knockback px behind
                                // the player's corrected x, so the gap survives the clamp.
                                level.actors[0].setPosition(x - knockback, y);
                                if(((BattleActor)level.actors[0]).clampPosition()) {
                                    setPosition(level.actors[0].x + knockback, y);
                                }
                            } else {
                                move(lungeDist, 0);
                                level.actors[0].setPosition(x + knockback, y);
                                if(((BattleActor)level.actors[0]).clampPosition()) {
                                    setPosition(level.actors[0].x - knockback, y);
                                }
                            }
                            level.actors[0].playAnim((byte)1);
                            level.actors[0].setOffset(0, -20);
                        }
                    } else if(isFrame(4)) {
                        if(level.actors[0].priority == 9) {
                            if(level.actors[0].tag > 0) {
                                effectCount = 0;
                                if(direction == 0) {
                                    level.actors[0].setAnim((byte)13, (byte)1);
                                } else {
                                    level.actors[0].setAnim((byte)13, (byte)0);
                                }
                                setAnim((byte)3, direction);
                                return;
                            } else {
                                level.actors[0].setAnim((byte)10, level.actors[0].direction);
                            }
                        }
                    } else if(isSequenceEnd()) {
                        // Re-aims with a 10 px dead zone, tighter than attackRange, before idling.
                        if(level.actors[0].x - 10 > x) {
                            setDirection((byte)1);
                        } else if(level.actors[0].x + 10 < x) {
                            setDirection((byte)0);
                        }
                        nextActionDelay = (ResourceLoader.nextPositiveInt() % 3) + 1;
                        actionTimer = nextActionDelay;
                        setAnim((byte)0, direction);
                        return;
                    }
                } else if(priority == 3) {
                    // Sound cues on five fixed frames of the hold.
                    if(isFrame(0) || isFrame(3) || isFrame(9) || isFrame(19) || isFrame(31)) {
                        stage.playSound(2, 1);
                    }
                    // Frame 39 deals row 39's damage, 20 or 22 with hardMode, and sets the player
                    // to state 10 without moving either actor. Frames 40 and 41 do nothing.
                    if(isFrame(39)) {
                        if(ResourceLoader.hardMode) {
                            lastX = lungeParams[frameIndex][3] + lungeParams[frameIndex][4];
                        } else {
                            lastX = lungeParams[frameIndex][3];
                        }
                        level.actors[0].takeDamage(lastX);
                        level.actors[0].setAnim((byte)10, (byte)level.actors[0].direction);
                    } else if(!isFrame(40) && !isFrame(41)) {
                        if(isSequenceEnd()) {
                            nextActionDelay = (ResourceLoader.nextPositiveInt() % 3) + 1;
                            actionTimer = nextActionDelay;
                            setAnim((byte)0, direction);
                            return;
                        }
                        // Every other frame deals its row's damage, mostly 0. It then moves the
                        // enemy by the row's x step, mirrored by direction, and its y step, and
                        // places the player the row's distance ahead. Row 31 with direction 1
                        // moves 38 px right and puts the player 32 px beyond the new x.
                        if(ResourceLoader.hardMode) {
                            lastX = lungeParams[frameIndex][3] + lungeParams[frameIndex][4];
                        } else {
                            lastX = lungeParams[frameIndex][3];
                        }
                        level.actors[0].takeDamage(lastX);
                        int lungeX = lungeParams[frameIndex][0];
                        int lungeY = lungeParams[frameIndex][1];
                        int knockback = lungeParams[frameIndex][2];
                        if((int)direction == 1) {
                            move(lungeX, lungeY);
                            level.actors[0].setPosition(x + knockback, y);
                            if(((BattleActor)level.actors[0]).clampPosition()) {
                                setPosition(level.actors[0].x - knockback, y);
                            }
                        } else {
                            move(-lungeX, lungeY);
                            level.actors[0].setPosition(x - knockback, y);
                            if(((BattleActor)level.actors[0]).clampPosition()) {
                                setPosition(level.actors[0].x + knockback, y);
                            }
                        }
                    }
                } else if(priority == 10) {
                    // Close hit: frame 2 deals 20, or 40 with hardMode, without moving either
                    // actor.
                    if(isFrame(2)) {
                        if(canAttackPlayer() && !level.actors[0].paused) {
                            stage.playSound(2, 1);
                            if(ResourceLoader.hardMode) {
                                lastX = 40;
                            } else {
                                lastX = 20;
                            }
                            level.actors[0].takeDamage(lastX);
                            if(direction == 0) {
                                level.actors[0].setDirection((byte)1);
                            } else {
                                level.actors[0].setDirection((byte)0);
                            }
                            level.actors[0].setAnim((byte)9, (byte)level.actors[0].direction);
                            level.actors[0].playAnim((byte)1);
                            level.actors[0].setOffset(0, -20);
                        }
                    } else if(isSequenceEnd()) {
                        // A player left in state 9 with tag 0 or less after the hit is moved to
                        // state 10 when the sequence ends.
                        if((int)level.actors[0].priority == 9 && level.actors[0].tag <= 0) {
                            level.actors[0].setAnim((byte)10, level.actors[0].direction);
                        }
                        nextActionDelay = (ResourceLoader.nextPositiveInt() % 3) + 1;
                        actionTimer = nextActionDelay;
                        setAnim((byte)0, direction);
                        return;
                    }
                } else if(priority == 8) {
                    if(isFrame(0)) {
                        // knockBox widens reach only for state 8. The hit is checked on the last
                        // frame, and reachBox is restored afterward.
                        applyBox(knockBox);
                    } else if(isSequenceEnd()) {
                        byte targetState = level.actors[0].priority;
                        if(collidesWith(level.actors[0]) && targetState != 0 && targetState != 12 && targetState != 10 && !level.actors[0].enabled && !level.actors[0].paused) {
                            level.actors[0].takeDamage(5);
                            if(direction == 0) {
                                level.actors[0].setDirection((byte)1);
                            } else {
                                level.actors[0].setDirection((byte)0);
                            }
                            level.actors[0].setAnim((byte)10, (byte)level.actors[0].direction);
                        }
                        applyBox(reachBox);
                        nextActionDelay = (ResourceLoader.nextPositiveInt() % 3) + 1;
                        actionTimer = nextActionDelay;
                        setAnim((byte)0, direction);
                        return;
                    }
                } else {
                    // States 0, 1 and 11, and any number not handled above, share this decision
                    // path. The enemy turns toward the player first.
                    chasePlayer();
                    if(priority == 0) {
                        actionTimer--;
                    } else if(priority == 1) {
                        if(!turning) {
                            if(direction == 0) {
                                move(-speed, 0);
                            } else {
                                move(speed, 0);
                            }
                        } else {
                            if(playerAbove) {
                                move(0, -speed);
                            } else {
                                move(0, speed);
                            }
                            // clampToBounds runs only after vertical moves.
                            clampToBounds();
                        }
                        actionTimer--;
                        // A slot 14 walk ends here only when the timer has run out and the enemy
                        // is outside its bounds. Inside them, the walk lasts until an attack or
                        // the choice below replaces it.
                        if(actionTimer <= 0) {
                            if(isOutsideZone()) {
                                nextActionDelay = (ResourceLoader.nextPositiveInt() % 3) + 1;
                                actionTimer = nextActionDelay;
                                setAnim((byte)0, direction);
                                return;
                            }
                        }
                    } else if(priority == 11) {
                        // State 11 counts down like idle. Nothing here ends it except the choices
                        // below.
                        actionTimer--;
                    }
                    // Outside the bounds, no attack is tried. An enemy not already walking starts
                    // a walk for 1 to 5 ticks: 8 in 10 horizontal, 2 in 10 vertical.
                    if(isOutsideZone()) {
                        if(priority != 1) {
                            int rand = ResourceLoader.nextPositiveInt() % 10;
                            if(rand < 8) {
                                turning = false;
                            } else if(rand >= 8) {
                                turning = true;
                                checkPlayerAbove();
                            }
                            nextActionDelay = (ResourceLoader.nextPositiveInt() % 5) + 1;
                            actionTimer = nextActionDelay;
                            setAnim((byte)1, direction);
                        }
                        nextFrame();
                        return;
                    }
                    // reachBox is tested before dodgeBox. Close range splits 65/25/10 into states
                    // 10, 3 and 11; reaching only dodgeBox gives state 2 95 times in 100.
                    applyBox(reachBox);
                    if(canAttackPlayer()) {
                        int rand = ResourceLoader.nextPositiveInt() % 100;
                        if(rand < 65) {
                            setAnim((byte)10, direction);
                            return;
                        }
                        if(rand < 90) {
                            setAnim((byte)3, direction);
                            if(direction == 0) {
                                level.actors[0].setAnim((byte)13, (byte)1);
                                return;
                            } else {
                                level.actors[0].setAnim((byte)13, (byte)0);
                                return;
                            }
                        }
                        setAnim((byte)11, direction);
                        return;
                    }
                    applyBox(dodgeBox);
                    // The other 5 in 100 start nothing and fall through to nextFrame.
                    if(canAttackPlayer()) {
                        int rand = ResourceLoader.nextPositiveInt() % 100;
                        if(rand < 95) {
                            setAnim((byte)2, direction);
                            return;
                        }
                    } else if(actionTimer <= 0 && isSequenceEnd()) {
                        actionTimer = 3;
                        int rand = ResourceLoader.nextPositiveInt() % 11;
                        if(rand < 1) {
                            setAnim((byte)0, direction);
                            return;
                        }
                        if(rand < 11) {
                            rand = ResourceLoader.nextPositiveInt() % 10;
                            if(rand < 8) {
                                turning = false;
                            } else if(rand >= 8) {
                                turning = true;
                                checkPlayerAbove();
                            }
                            setAnim((byte)1, direction);
                            return;
                        }
                    }
                }
            } else {
                // On frame 0, travel is set opposite the walking direction, so the enemy is
                // carried backward along the state's table.
                if(frameIndex == 0) {
                    effectCount = 0;
                    if(direction == 0) {
                        moveDirection = 1;
                    } else {
                        moveDirection = 0;
                    }
                }
                if(priority == 9) {
                    if(isFrame(20) || isFrame(38)) {
                        stage.playSound(2, 1);
                    }
                }
                // State 9 ends in state 7, while states 5 and 6 end in state 8, the knockBox
                // counter hit above.
                if(isSequenceEnd()) {
                    if(priority == 9) {
                        setAnim((byte)7, direction);
                    } else {
                        setAnim((byte)8, direction);
                    }
                    return;
                } else {
                    stepAlongPath();
                }
            }
        } else if(priority == 4) {
            // Same recoil as slot 14, with a 3 px push, attackDelay 10 and an idle of 1 to 5
            // ticks.
            if(chargeCounter == 0) {
                effectCount = 0;
                if(direction == 0) {
                    move(3, 0);
                } else {
                    move(-3, 0);
                }
            }
            if(chargeCounter >= attackDelay) {
                chargeCounter = 0;
                nextActionDelay = (ResourceLoader.nextPositiveInt() % 5) + 1;
                actionTimer = nextActionDelay;
                setAnim((byte)0, direction);
                return;
            }
            chargeCounter++;
        } else if(priority != 5 && priority != 6 && priority != 9) {
            // Slot 11 stays in place and raises defeated, while slots 12 and 13 blink and then
            // remove themselves.
            if(priority == 7) {
                if(type == 11) {
                    actionTimer = 0;
                    defeated = true;
                } else {
                    // blink for a few ticks, then remove
                    if(blinkCount > 10) {
                        blinkCount = 0;
                        actionTimer = 0;
                        enabled = true;
                        level.tick();
                        return;
                    }
                    blinkCount++;
                    // Visible only on counts 3, 6 and 9. On the 12th tick, blinkCount 11 passes
                    // 10, level.tick runs, and enabled makes later updates return at once.
                    if(blinkCount % 3 == 0) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                }
            } else if(priority == 2) {
                // The strike can land only on frame 2. Slot 12 deals 40, or 60 with hardMode.
                if(isFrame(2)) {
                    if(canAttackPlayer() && !level.actors[0].paused) {
                        stage.playSound(0, 1);
                        playAnim((byte)5);
                        // stageStats is indexed by type - 11, so only slots 11 to 13 may
                        // reach this branch; slot 14 is handled above. Slot 11 deals 35, or 55
                        // with hardMode.
                        if(ResourceLoader.hardMode) {
                            lastX = stageStats[type - 11][1] + hardDamageBonus;
                        } else {
                            lastX = stageStats[type - 11][1];
                        }
                        level.actors[0].takeDamage(lastX);
                        if(direction == 0) {
                            level.actors[0].setDirection((byte)1);
                        } else {
                            level.actors[0].setDirection((byte)0);
                        }
                        // The player goes to state 10 when this hit leaves its tag at 0 or less,
                        // and to state 9 otherwise.
                        if(level.actors[0].tag <= 0) {
                            level.actors[0].setAnim((byte)10, level.actors[0].direction);
                        } else {
                            level.actors[0].setAnim((byte)9, level.actors[0].direction);
                        }
                    }
                } else if(isSequenceEnd()) {
                    nextActionDelay = (ResourceLoader.nextPositiveInt() % 5) + 1;
                    actionTimer = nextActionDelay;
                    setAnim((byte)0, direction);
                    return;
                }
            } else if(priority == 3) {
                if(isFrame(7)) {
                    // Three afterimages at 30 px spacing span the 90 px dash. The dash happens on
                    // frame 7 whether or not it hits; a hit deals 60 (80 with hardMode) and leaves
                    // the player 65 px ahead.
                    effectCount = 3;
                    if(!canAttackPlayer() || level.actors[0].paused) {
                        if(direction == 0) {
                            move(-90, 0);
                        } else {
                            move(90, 0);
                        }
                    } else {
                        stage.playSound(0, 1);
                        playAnim((byte)5);
                        if(ResourceLoader.hardMode) {
                            lastX = stageStats[type - 11][2] + hardDamageBonus;
                        } else {
                            lastX = stageStats[type - 11][2];
                        }
                        level.actors[0].takeDamage(lastX);
                        if(direction == 0) {
                            level.actors[0].setDirection((byte)1);
                        } else {
                            level.actors[0].setDirection((byte)0);
                        }
                        if(direction == 0) {
                            move(-90, 0);
                            level.actors[0].setPosition(x - 65, y);
                            if(((BattleActor)level.actors[0]).clampPosition()) {
                                setPosition(level.actors[0].x + 65, y);
                            }
                        } else {
                            move(90, 0);
                            level.actors[0].setPosition(x + 65, y);
                            if(((BattleActor)level.actors[0]).clampPosition()) {
                                setPosition(level.actors[0].x - 65, y);
                            }
                        }
                        level.actors[0].setAnim((byte)10, level.actors[0].direction);
                    }
                } else {
                    // Frames other than 7 clear the afterimages drawn for the dash.
                    effectCount = 0;
                    if(isSequenceEnd()) {
                        nextActionDelay = (ResourceLoader.nextPositiveInt() % 5) + 1;
                        actionTimer = nextActionDelay;
                        setAnim((byte)0, direction);
                        return;
                    }
                }
            } else {
                // Slots 11 to 13 have no counter hit: state 8 goes straight back to an idle of 1
                // to 5 ticks.
                if(priority == 8) {
                    nextActionDelay = (ResourceLoader.nextPositiveInt() % 5) + 1;
                    actionTimer = nextActionDelay;
                    setAnim((byte)0, direction);
                    return;
                }
                chasePlayer();
                if(priority == 0) {
                    actionTimer--;
                } else if(priority == 1) {
                    if(!turning) {
                        if(direction == 0) {
                            move(-speed, 0);
                        } else {
                            move(speed, 0);
                        }
                    } else {
                        if(playerAbove) {
                            move(0, -speed);
                        } else {
                            move(0, speed);
                        }
                        clampToBounds();
                    }
                    actionTimer--;
                    if(actionTimer <= 0) {
                        // Unlike slot 14, the walk ends when the timer runs out and its sequence
                        // has ended, wherever the enemy is.
                        if(isSequenceEnd()) {
                            nextActionDelay = (ResourceLoader.nextPositiveInt() % 5) + 1;
                            actionTimer = nextActionDelay;
                            setAnim((byte)0, direction);
                            return;
                        }
                    }
                }
                // In mode 0, subMode 0, these enemies never walk or attack. goIdle keeps them
                // idle, though chasePlayer still turns them toward the player.
                if(level.mode == 0 && level.subMode == 0) {
                    goIdle();
                    nextFrame();
                    return;
                }
                // Same outside-bounds walk as slot 14, lasting 1 to 5 ticks.
                if(isOutsideZone()) {
                    if(priority != 1) {
                        int rand = ResourceLoader.nextPositiveInt() % 10;
                        if(rand < 8) {
                            turning = false;
                        } else if(rand >= 8) {
                            turning = true;
                            checkPlayerAbove();
                        }
                        nextActionDelay = (ResourceLoader.nextPositiveInt() % 5) + 1;
                        actionTimer = nextActionDelay;
                        setAnim((byte)1, direction);
                    }
                    nextFrame();
                    return;
                }
                // attackBox is tested before guardBox, so contact with both gives the strike, and
                // the dash starts only when attackBox misses.
                applyBox(attackBox);
                if(canAttackPlayer()) {
                    setAnim((byte)2, direction);
                    return;
                }
                applyBox(guardBox);
                if(canAttackPlayer()) {
                    setAnim((byte)3, direction);
                    return;
                }
                // rand runs from 1 to 11. 1 idles; 2 to 8 (7 in 11) walk, 7 in 10 of those
                // vertically; 9 and 10 strike with attackBox set; 11 idles. Idle therefore comes
                // up 2 in 11 times.
                if(actionTimer <= 0 && isSequenceEnd()) {
                    actionTimer = 3;
                    int rand = ResourceLoader.nextPositiveInt() % 11 + 1;
                    if(rand < 2) {
                        setAnim((byte)0, direction);
                        return;
                    }
                    if(rand < 9) {
                        rand = ResourceLoader.nextPositiveInt() % 10;
                        if(rand < 3) {
                            turning = false;
                        } else if(rand >= 3) {
                            turning = true;
                            checkPlayerAbove();
                        }
                        setAnim((byte)1, direction);
                        return;
                    }
                    if(rand < 11) {
                        applyBox(attackBox);
                        setAnim((byte)2, direction);
                        return;
                    }
                    setAnim((byte)0, direction);
                    return;
                }
            }
        } else {
            if(frameIndex == 0) {
                effectCount = 0;
                if(direction == 0) {
                    moveDirection = 1;
                } else {
                    moveDirection = 0;
                }
            }
            // State 9, or tag at 0 or less, ends in state 7. Otherwise state 8 follows, which
            // sends these slots straight to idle.
            if(isSequenceEnd()) {
                if(priority == 9) {
                    setAnim((byte)7, direction);
                    return;
                }
                if(tag <= 0) {
                    setAnim((byte)7, direction);
                    return;
                }
                setAnim((byte)8, direction);
                return;
            } else {
                stepAlongPath();
            }
        }
        // Advances the animation for states that continue past this tick.
        nextFrame();
    }

    /**
     * Prepares and places an enemy in one call: variant becomes type, startState and dir start the
     * animation, and startX and startY set the position.
     */
    public final void animate(byte variant, Image sheet, short[][] frames, short[][] boxes, short[] hitboxes, byte startState, byte dir, int startX, int startY) {
        // hpBonus is static and read by initStage, so it must be set first, or the enemy gets the
        // bonus left by the previous one. With hardMode set, slot 11 starts with 400 + 100 = 500
        // tag.
        hpBonus = ResourceLoader.hardMode ? hardHpBonus : 0;
        initStage(variant, sheet, frames, boxes, hitboxes);
        // Must follow initStage, because setAnim picks its frame row from the type assigned
        // there.
        setAnim(startState, dir);
        setPosition(startX, startY);
        enabled = false;
    }
}
