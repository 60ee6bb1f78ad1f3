/*
 * Drives one enemy per spawn through a per-tick state machine keyed on priority (idle, walk,
 * attack, special, recoil, knockdown, get-up and blink-out). animate sets the shared difficulty
 * statics, applyStats loads the per-type row of stats, and setAnim picks the animation row and
 * restores the default boxes. update then moves, faces, attacks or reacts each tick. The target is
 * level.actors[0], or level.boss when chasing; the boss's x is converted with scrollX before any
 * comparison with world x. Random choices all come from ResourceLoader.nextPositiveInt.
 */
import javax.microedition.lcdui.Image;

/**
 * enabled true means the creature is out of play: update returns at once, and canAttackTarget and
 * repelNeighbours skip such actors. applyStats clears it and the end of priority 6 sets it.
 */
public final class Creature extends Sprite {
    /**
     * Counts active ticks since spawn or since the last tick spent disabled; below 10, update
     * forces walking instead of rolling a random choice.
     */
    private int idleTicks = 0;
    /**
     * Tick countdown, reloaded from stats column 5 and decremented in priorities 0, 1, 2 and 8;
     * state changes wait for it to reach 0 together with the end of the sequence.
     */
    private int cooldown;
    /**
     * Half-width of the horizontal dead band in faceTarget, taken from stats column 7.
     */
    private int attackRange = 0;
    /**
     * Shared by all creatures; holds the priority passed to the most recent setAnim on any of
     * them.
     */
    static int lastState;
    /**
     * Ticks spent blinking in priority 6; reset only by applyStats and on leaving that state.
     */
    private int blinkCount = 0;
    /**
     * Length of priority 3 in ticks, from stats column 4.
     */
    private int maxWaitTicks = 0;
    private int waitTicks = 0;
    /**
     * When true the creature targets level.boss instead of level.actors[0]. applyStats sets it
     * only in mode 1, subMode 5, with 8 chances in 10.
     */
    public boolean chasing = false;
    /**
     * Passed to BattleActor.addProgress when the creature is defeated and hasDrop is set.
     */
    private int scoreValue;
    /**
     * When set, walking moves vertically in the direction chosen by turnUp; otherwise it moves
     * horizontally along the facing.
     */
    private boolean wantsTurn = false;
    private boolean turnUp = false;
    /**
     * Percent out of 100 that a close-range roll starts attack priority 2.
     */
    private int attackChance = 0;
    /**
     * Percent for special priority 8; only types 4 and 10 read it, and only their rows are
     * nonzero.
     */
    private int specialChance = 0;
    /**
     * Score is only awarded on defeat when this is true; applyStats clears it for every spawn.
     */
    public boolean hasDrop = false;
    /**
     * Step direction used when walking: 0 is -x, 1 is +x, 2 is -y, 3 is +y. applyStats resets it
     * to -1.
     */
    private byte nextDir = -1;

    /**
     * These statics are shared by every creature. animate rewrites them from ResourceLoader.hardMode before
     * each applyStats call.
     */
    private static byte turnChance = 8;
    private static int hpBonus = 0;
    private static int hardHpBonus = 80;
    private static int damageBonus = 0;
    private static int attackBonus = 0;
    /**
     * In hard mode this is added to attackChance as a percent.
     */
    private static int longAttackBonus = 5;
    /**
     * In hard mode this is added to the damage this creature deals, which is held in lastX.
     */
    private static int hardDamageBonus = 25;

    /**
     * 0 is normal behaviour; 1 and 2 hand each walking or idle tick to handleMode. animate resets
     * it to 0.
     */
    public byte hintState = 0;

    // Per-type parameter rows, indexed by type
    private static final int[][] stats;

    /**
     * Indexed by frameIndex, not by type. Each entry is {x shift, layer} for one frame of priority
     * 4.
     */
    private static final int[][] attackFrameOffsets;

    /**
     * Same layout as attackFrameOffsets, used for the frames of priority 5.
     */
    private static final int[][] hitFrameOffsets;

    /**
     * Per-type box installed with applyBox by setAnim and at the end of a knockdown.
     */
    private static final int[][] reachBounds;

    /**
     * Per-type box swapped in with applyBox on frame 0 of priorities 4 and 5, and swapped back
     * when that sequence ends.
     */
    private static final int[][] knockdownBounds;

    /**
     * Per-type box for applyHitBox, paired with reachBounds.
     */
    private static final int[][] bodyBounds;

    /**
     * Per-type hit box for applyHitBox during priorities 4 and 5, paired with knockdownBounds.
     */
    private static final int[][] fallBounds;

    /**
     * Per-type row indexed by priority 0 to 8, giving the sequence id for setSequence. Only types
     * 4 and 10 have an entry other than -1 at index 8 (the special), which matches their nonzero
     * specialChance.
     */
    private static final byte[][] frameIndices;

    /**
     * The sprite is not put into play here; animate must run before the first update.
     */
    public Creature(GameCanvas gameCanvas, Game game) {
        super(gameCanvas, game);
    }

    /**
     * Resets per-spawn state from stats[type]. Column use: 0 is the starting tag, 1 is the damage
     * dealt, 2 is subtracted in takeDamage, 3 is the score, 4 is the priority 3 wait, 5 is the
     * cooldown, 6 is the speed, 7 is the facing dead band, 8 is the attack percent, 9 is the hit
     * frame and 10 is the special percent.
     */
    protected final void applyStats(byte type, Image image, short[][] frameData, short[][] sliceData, short[] boxes) {
        this.type = type;
        setSheet(image, frameData, sliceData, boxes);
        idleTicks = 0;
        waitTicks = 0;
        blinkCount = 0;
        layer = 0;
        // anchor keeps the starting health and tag is the health still left. For example, type 0
        // starts at 100, or 180 in hard mode (100 + 80).
        anchor = stats[this.type][0] + hpBonus;
        tag = anchor;
        // lastX is reused to hold the damage dealt. For example, type 1 in hard mode deals 40 + 25
        // = 65.
        lastX = stats[this.type][1] + damageBonus;
        // lastY holds the amount takeDamage subtracts from incoming damage; column 2 is 0 in every
        // row.
        lastY = stats[this.type][2];
        scoreValue = stats[this.type][3];
        maxWaitTicks = stats[this.type][4];
        cooldown = stats[this.type][5];
        attackRange = stats[this.type][7];
        specialChance = stats[this.type][10];
        // checkHit uses this range as the vertical band, so the boss's targetY must lie within y ±
        // 5.
        setCollideRange(5);
        hasDrop = false;
        // The stage with mode 1 and subMode 5 gives speed +10 and attack +15 percent. For example,
        // type 0 in hard mode gets an attackChance of 20 + 5 + 15 = 40.
        if ((this.level.mode != 1) || (this.level.subMode != 5)) {
            this.speed = stats[this.type][6];
            this.chasing = false;
            this.attackChance = (stats[this.type][8] + attackBonus);
        } else {
            int i = 0;
            if ((i = (ResourceLoader.nextPositiveInt() % 10)) < 8) {
                this.chasing = true;
            } else {
                this.chasing = false;
            }
            this.speed = (stats[this.type][6] + 10);
            this.attackChance = (stats[this.type][8] + attackBonus + 15);
        }
        nextDir = -1;
        visible = true;
        // Clearing enabled puts the creature into play for update.
        enabled = false;
    }

    /**
     * Resets waitTicks so priority 3 always starts its count at 0. It restores the reach and body
     * boxes so a knockdown box never outlives priority 4 or 5.
     */
    public final void setAnim(byte priority, byte dir) {
        waitTicks = 0;
        this.priority = priority;
        setDirection(dir);
        Creature.lastState = this.priority;
        setSequence((short) Creature.frameIndices[this.type][this.priority]);
        applyBox(reachBounds[type]);
        applyHitBox(bodyBounds[type]);
    }

    /**
     * Entry point for a spawn. The call order is statics, then stats, then animation, then
     * position. Copying prevX and prevY after setPosition leaves the first update with no leftover
     * movement history.
     */
    public final void animate(byte type, Image image, short[][] frameData, short[][] sliceData, short[] boxes, byte priority, byte dir, int x, int y) {
        // The statics must be set before applyStats, which reads hpBonus, damageBonus and
        // attackBonus.
        Creature.turnChance = (byte) (ResourceLoader.hardMode ? 10 : 8);
        Creature.hpBonus = (ResourceLoader.hardMode ? hardHpBonus : 0);
        Creature.damageBonus = (ResourceLoader.hardMode ? hardDamageBonus : 0);
        Creature.attackBonus = (ResourceLoader.hardMode ? longAttackBonus : 0);
        this.applyStats(type, image, frameData, sliceData, boxes);
        this.setAnim(priority, dir);
        setPosition(x, y);
        this.prevX = this.x;
        this.prevY = this.y;
        this.hintState = 0;
    }

    /**
     * For example, with damage 40 and lastY 0, tag drops by 40; once tag reaches 0 or less, the
     * next knockdown ends in priority 6.
     */
    public final void takeDamage(int damage) {
        tag -= (damage - lastY);
    }

    /**
     * Starts at index 2, skipping actors 0 and 1. Each active actor that overlaps and is not
     * already in 4, 5 or 6 is thrown into priority 5, in this creature's direction, with 25
     * damage. Excluding 5 stops the same actor being hit again on the following frames.
     */
    private void repelNeighbours() {
        for (int index = 2; index < level.actors.length; ++index) {
            if (level.actors[index] != null) {
                byte priority = level.actors[index].priority;
                if (!level.actors[index].enabled && (priority != 5) && (priority != 6) && (priority != 4) && collidesWith(level.actors[index])) {
                    level.actors[index].setAnim((byte) 5, direction);
                    level.actors[index].takeDamage(25);
                }
            }
        }
    }

    /**
     * Inside the ±10 band around the plane's targetY, chasing leaves turnUp and nextDir
     * unchanged.
     */
    private void chooseTurnSide() {
        // turnUp false leads walking to nextDir 3 (+y); true leads to nextDir 2 (-y). Away from
        // the chasing band, turnUp follows whether actors[0] is at or beyond this creature's y.
        if (this.chasing) {
            if (this.level.boss.targetY - 10 > this.y) {
                turnUp = false;
                this.nextDir = 3;
            } else if (this.level.boss.targetY + 10 < this.y) {
                turnUp = true;
                this.nextDir = 2;
            }
        } else if (this.level.actors[0].y >= this.y) {
            turnUp = false;
        } else if (this.level.actors[0].y < this.y) {
            turnUp = true;
        }
    }

    /**
     * The player must overlap this creature, be active, and not be in priority 0, 10, 12 or 13.
     */
    private boolean canAttackTarget() {
        byte priority = this.level.actors[0].priority;
        if (this.collidesWith(this.level.actors[0]) && !this.level.actors[0].enabled && (priority != 0) && (priority != 12)
                && (priority != 10) && (priority != 13)) {
            return true;
        }
        return false;
    }

    /**
     * The plane x is converted with scrollX before comparing. The dead band is ±20 when chasing
     * and ±attackRange otherwise. Inside the band the facing is kept.
     */
    private void faceTarget() {
        // For example, with attackRange 15 and the player at x 100: at x 80, 85 > 80 so the
        // creature faces 1 (+x); at x 90 neither test passes and the facing stays.
        if (this.chasing) {
            if (this.level.boss.posX + this.level.scrollX - 20 > this.x) {
                this.setDirection((byte) 1);
            } else if (this.level.boss.posX + this.level.scrollX + 20 < this.x) {
                this.setDirection((byte) 0);
            }
        } else if (this.level.actors[0].x - attackRange > this.x) {
            this.setDirection((byte) 1);
        } else if (this.level.actors[0].x + attackRange < this.x) {
            this.setDirection((byte) 0);
        }
    }

    /**
     * Called only from the priority 4 and 5 branch of update; the guard stops indexing past the
     * current sequence. Facing 0 walks toward -x, but here it shifts +offX, so the push runs
     * against the facing. For example, frame 3 of priority 5 shifts 36 px and sets layer to -16.
     */
    private void applyFrameOffset() {
        if (frameIndex >= frameSeq.length) {
            return;
        }
        int offX = -1;
        int offY = -1;
        byte curPrio = this.priority;
        byte curDir = this.direction;
        if (curPrio == 4) {
            offX = attackFrameOffsets[frameIndex][0];
            offY = attackFrameOffsets[frameIndex][1];
        } else if (curPrio == 5) {
            offX = hitFrameOffsets[frameIndex][0];
            offY = hitFrameOffsets[frameIndex][1];
        }
        if (curDir == 0) {
            this.move(offX, 0);
        } else {
            this.move(-offX, 0);
        }
        this.layer = offY;
    }

    /**
     * Maps the direction that tryTrigger reported on. 1 becomes 2, 0 becomes 3, and 2 or 3 fall back
     * to the facing direction unless tryTrigger reports that too.
     */
    private byte resolveDirection(byte d) {
        if (d == 1) {
            d = 2;
        } else if (d == 0) {
            d = 3;
        } else if (d == 2) {
            d = this.direction;
            if (level.tryTrigger(this, d)) {
                d = 3;
            }
        } else if (this.nextDir == 3) {
            d = this.direction;
            if (level.tryTrigger(this, d)) {
                d = 2;
            }
        }
        return d;
    }

    /**
     * hintState 1 sets tag to 0, so any knockdown ends in blink-out. It keeps the creature walking
     * while x + 20 reaches the right screen edge (scrollX + stage.width) and idle otherwise.
     * hintState 2 only keeps it walking. Each switch reloads cooldown from stats.
     */
    private void handleMode() {
        if (this.hintState == 1) {
            tag = 0;
            if (this.x + 20 >= this.level.scrollX + this.stage.width) {
                if (this.priority != 1) {
                    wantsTurn = false;
                    this.cooldown = stats[this.type][5];
                    this.setAnim((byte) 1, this.direction);
                }
            } else if (this.priority != 0) {
                this.cooldown = stats[this.type][5];
                this.setAnim((byte) 0, this.direction);
            }
        } else if (this.hintState == 2) {
            if (this.priority != 1) {
                wantsTurn = false;
                this.cooldown = stats[this.type][5];
                this.setAnim((byte) 1, this.direction);
            }
        }
    }

    /**
     * stageLayout[mode][subMode] gives {min x, max x}. Outside that range, the creature starts
     * walking if it is not already (keeping horizontal 8 times in 10, otherwise picking a vertical
     * side). Speed is 8 while outside, and it returns true so update skips the attack choices.
     * Inside, speed goes back to stats column 6.
     */
    private boolean checkPatrolRange() {
        int step = 0;
        boolean result;
        int state = 0;
        if ((this.x > Game.stageLayout[this.level.mode][this.level.subMode][1])
                || (this.x < Game.stageLayout[this.level.mode][this.level.subMode][0])) {
            if (this.priority != 1) {
                if ((state = (ResourceLoader.nextPositiveInt() % 10)) < 8) {
                    wantsTurn = false;
                } else {
                    wantsTurn = true;
                    chooseTurnSide();
                }
                this.cooldown = stats[this.type][5];
                this.setAnim((byte) 1, this.direction);
            }
            this.speed = 8;
            result = true;
        } else {
            this.speed = stats[this.type][6];
            result = false;
        }
        return result;
    }

    public final void update() {
        // A disabled creature keeps idleTicks at 0, so it starts with forced walking when it is
        // enabled again.
        if (this.enabled) {
            idleTicks = 0;
            return;
        } else if (this.level.actors[0] == null) {
            return;
        } else if (this.chasing && (this.level.boss == null)) {
            return;
        } else if (this.level.isFinished) {
            return;
        }

        // Position is saved before any movement this tick, so prevX and prevY trail by one update.
        this.prevX = this.x;
        this.prevY = this.y;
        idleTicks++;
        // Recoil priority 3. On its first tick it steps 5 px against the facing (direction 0 gives
        // +5). For example, with maxWaitTicks 6, waitTicks climbs 0 to 6 over six ticks and the
        // seventh returns to idle with cooldown 0, without advancing the frame.
        if (this.priority == 3) {
            if (waitTicks == 0) {
                int step = 0;
                if (this.direction == 0) {
                    step = 5;
                    this.move(step, 0);
                } else {
                    step = -5;
                    this.move(step, 0);
                }
            }
            if (waitTicks >= maxWaitTicks) {
                waitTicks = 0;
                this.cooldown = 0;
                this.setAnim((byte) 0, this.direction);
                return;
            } else {
                waitTicks++;
            }
        } else if ((this.priority == 4) || (this.priority == 5)) {
            // On frame 0 the boxes change to the knockdown pair. A creature with no health left
            // spawns a hit effect there. Score and streak are given only when hasDrop is set and
            // the stage is not one of the three listed mode and subMode pairs.
            if (this.frameIndex == 0) {
                this.applyBox(knockdownBounds[type]);
                this.applyHitBox(fallBounds[type]);
                if (this.tag <= 0) {
                    level.spawnHit(type, this.x, this.y + 1);
                    if (((this.level.mode != 0) || (this.level.subMode != 3))
                            && ((this.level.mode != 1) || (this.level.subMode != 5))
                            && ((this.level.mode != 4) || (this.level.subMode != 3))
                            && this.hasDrop) {
                        ((BattleActor) this.level.actors[0]).addProgress(scoreValue);
                        ((BattleActor) this.level.actors[0]).incrementStreak();
                    }
                }
            }
            // When the knockdown ends, the default boxes come back, and the creature goes either
            // to blink-out (6) when health is gone or to get-up (7).
            if (this.isSequenceEnd()) {
                this.applyBox(reachBounds[type]);
                this.applyHitBox(bodyBounds[type]);
                if (this.tag <= 0) {
                    this.setAnim((byte) 6, this.direction);
                } else {
                    this.setAnim((byte) 7, this.direction);
                }
                return;
            } else {
                this.applyFrameOffset();
                if ((this.priority == 5) && ((this.frameIndex == 1) || (this.frameIndex == 2) || (this.frameIndex == 3))) {
                    this.repelNeighbours();
                }
            }
        } else if (this.priority == 6) {
            // The counter is tested before it is incremented, so it climbs 1 to 11 over eleven
            // ticks with visibility on at even counts. The twelfth tick disables the creature and
            // calls level.tick.
            if (blinkCount > 10) {
                blinkCount = 0;
                this.cooldown = 0;
                idleTicks = 0;
                this.enabled = true;
                this.level.tick();
                return;
            }
            blinkCount++;
            if ((blinkCount % 2) == 0) {
                this.visible = true;
            } else {
                this.visible = false;
            }
        } else if (this.priority == 2) {
            this.faceTarget();
            // The strike lands only on the frame given by stats column 9; on every other attack
            // frame it only faces the target and counts down.
            if (this.isFrame(stats[this.type][9])) {
                if (!this.level.actors[0].paused && this.canAttackTarget()) {
                    ((BattleActor) this.level.actors[0]).resetStreak();
                    if ((this.type == 5) || (this.type == 7) || (this.type == 9)) {
                        this.stage.playSound(2, 1);
                    } else {
                        this.stage.playSound(0, 1);
                    }
                    this.level.actors[0].takeDamage(lastX);
                    // The player is turned to face the creature. Types 4 and 10, or a lethal hit,
                    // use priority 10; other hits use 9.
                    if (this.direction == 0) {
                        this.level.actors[0].setDirection((byte) 1);
                    } else {
                        this.level.actors[0].setDirection((byte) 0);
                    }
                    if ((this.type == 4) || (this.type == 10) || (this.level.actors[0].tag <= 0)) {
                        this.level.actors[0].setAnim((byte) 10, this.level.actors[0].direction);
                    } else {
                        this.level.actors[0].setAnim((byte) 9, this.level.actors[0].direction);
                    }
                    if ((this.type == 5) || (this.type == 7) || (this.type == 9)) {
                        this.level.actors[0].playAnim((byte) 1);
                        this.level.actors[0].setOffset(0, -20);
                    } else if ((this.type == 0) || (this.type == 2)) {
                        this.level.actors[0].playAnim((byte) 5);
                        this.level.actors[0].setOffset(0, -20);
                    } else {
                        this.level.actors[0].playAnim((byte) 3);
                        this.level.actors[0].setOffset(0, -20);
                    }
                }
                // The boss is checked separately from the player, so one strike can hit both. Mode
                // 2 is set when energy reaches 0 and excludes the boss from further hits.
                if ((this.level.boss != null) && (this.level.boss.mode != 2)) {
                    if (this.checkHit(this.level.boss)) {
                        if ((this.type == 5) || (this.type == 7) || (this.type == 9)) {
                            this.stage.playSound(3, 1);
                        } else {
                            this.stage.playSound(1, 1);
                        }
                        this.level.boss.reduceEnergy(lastX);
                        if (this.level.boss.energy <= 0) {
                            this.level.boss.mode = 2;
                        } else {
                            this.level.boss.mode = 1;
                        }
                    }
                }
            }
            // At the end of the sequence the creature goes idle when cooldown has run out.
            // Otherwise it goes idle with 7 chances in 10 (a roll of 3 to 9), with a random
            // cooldown from 0 up to stats column 5 minus one.
            this.cooldown--;
            if ((this.cooldown <= 0) && (this.isSequenceEnd())) {
                this.setAnim((byte) 0, this.direction);
                return;
            } else if (((ResourceLoader.nextPositiveInt() % 10) > 2) && (this.isSequenceEnd())) {
                this.cooldown = ResourceLoader.nextPositiveInt() % stats[this.type][5];
                this.setAnim((byte) 0, this.direction);
                return;
            }
        } else if (this.priority == 8) {
            // Special priority 8 has no strike check; it only keeps facing the target until
            // cooldown expires.
            this.faceTarget();
            this.cooldown--;
            if (this.cooldown <= 0) {
                this.setAnim((byte) 0, this.direction);
                return;
            }
        } else if (this.priority == 7) {
            if (this.isSequenceEnd()) {
                this.cooldown = 0;
                this.setAnim((byte) 0, this.direction);
                return;
            }
        } else {
            // The remaining priorities, among them idle 0 and walk 1, face the target and then run
            // the patrol and attack choices.
            byte roll = 0;
            this.faceTarget();
            if (this.priority == 0) {
                this.cooldown--;
            } else if (this.priority == 1) {
                this.cooldown--;
                if ((this.cooldown <= 0) && (this.isSequenceEnd())) {
                    this.setAnim((byte) 0, this.direction);
                    return;
                } else {
                    // A vertical step follows turnUp; otherwise the creature steps horizontally
                    // along its facing, with direction 0 mapped to nextDir 0 (-x).
                    if (wantsTurn) {
                        if (turnUp) {
                            nextDir = 2;
                        } else {
                            nextDir = 3;
                        }
                    } else if (this.direction == 0) {
                        nextDir = 0;
                    } else {
                        nextDir = 1;
                    }
                    int random = 0;
                    // When blocked, sometimes try a sidestep; stay put if that is blocked as well
                    if (level.tryTrigger(this, nextDir)) {
                        // The roll succeeds turnChance times in 10, so always when hardMode sets
                        // it to 10. When the roll fails, the creature still moves in nextDir.
                        if ((random = (ResourceLoader.nextPositiveInt() % 10)) < turnChance) {
                            nextDir = this.resolveDirection(nextDir);
                            if (level.tryTrigger(this, nextDir)) {
                                return;
                            }
                        }
                    }
                    // Speed is applied per tick along one axis only; clampToBounds then pulls the
                    // position back inside its limits.
                    if (nextDir == 0) {
                        this.move(-this.speed, 0);
                    } else if (nextDir == 1) {
                        this.move(this.speed, 0);
                    } else if (nextDir == 2) {
                        this.move(0, -this.speed);
                    } else {
                        this.move(0, this.speed);
                    }
                    this.clampToBounds();
                }
            }
            // A nonzero hintState overrides patrol and attack choices, but still advances the frame.
            if (this.hintState != 0) {
                this.handleMode();
                this.nextFrame();
                return;
            } else if (this.checkPatrolRange()) {
                this.nextFrame();
                return;
            }
            // A chasing creature attacks only when checkHit passes and the boss is neither in mode
            // 2 nor inactive. For example, with attackChance 40, rolls 0 to 39 attack and the rest
            // go idle; either way cooldown is reloaded.
            if (this.chasing) {
                byte state = this.level.boss.mode;
                if (this.checkHit(this.level.boss) && (state != 2) && !this.level.boss.inactive) {
                    int chance = ResourceLoader.nextPositiveInt() % 100;
                    if (chance < attackChance) {
                        this.setAnim((byte) 2, this.direction);
                    } else {
                        this.setAnim((byte) 0, this.direction);
                    }
                    this.cooldown = stats[this.type][5];
                    return;
                }
            } else if (this.canAttackTarget()) {
                int chance = ResourceLoader.nextPositiveInt() % 100;
                byte dir = this.direction;
                if ((this.type == 4) || (this.type == 10)) {
                    if (chance < specialChance) {
                        this.setAnim((byte) 8, dir);
                    } else if (chance < (specialChance + attackChance)) {
                        this.setAnim((byte) 2, dir);
                    } else {
                        this.setAnim((byte) 0, dir);
                    }
                } else if (chance < attackChance) {
                    this.setAnim((byte) 2, dir);
                } else {
                    this.setAnim((byte) 0, dir);
                }
                this.cooldown = stats[this.type][5];
                return;
            }

            // For the first 10 active ticks, a creature that is not walking is put into walk with
            // wantsTurn cleared.
            if (idleTicks < 10) {
                if (this.priority != 1) {
                    wantsTurn = false;
                    this.cooldown = stats[this.type][5];
                    this.setAnim((byte) 1, this.direction);
                    return;
                }
            } else {
                // The roll is 0 to 10. For types 4 and 10: 0 to 1 idle, 2 to 8 walk (vertical 4
                // times in 10), 9 special, 10 attack. For others: 0 to 1 idle, 2 to 9 walk
                // (vertical 3 in 10 when chasing, 4 in 10 otherwise). On 10, a chasing creature
                // only rerolls wantsTurn, while a non-chasing one attacks without an overlap test
                // if the player is active and not in 0, 10 or 12.
                if ((this.cooldown <= 0) && (this.isSequenceEnd())) {
                    this.cooldown = stats[this.type][5];
                    int chance = ResourceLoader.nextPositiveInt() % 11;
                    if ((this.type == 4) || (this.type == 10)) {
                        if (chance < 2) {
                            this.setAnim((byte) 0, this.direction);
                            return;
                        } else if (chance < 9) {
                            if ((roll = (byte) (ResourceLoader.nextPositiveInt() % 10)) < 6) {
                                wantsTurn = false;
                            } else {
                                wantsTurn = true;
                                this.chooseTurnSide();
                            }
                            this.setAnim((byte) 1, this.direction);
                            return;
                        } else if (chance < 10) {
                            this.setAnim((byte) 8, this.direction);
                            return;
                        } else if (chance < 11) {
                            this.setAnim((byte) 2, this.direction);
                            return;
                        }
                    } else if (chance < 2) {
                        this.setAnim((byte) 0, this.direction);
                        return;
                    } else if (chance < 10) {
                        if (this.chasing) {
                            if ((roll = (byte) (ResourceLoader.nextPositiveInt() % 10)) < 7) {
                                wantsTurn = false;
                            } else {
                                wantsTurn = true;
                                this.chooseTurnSide();
                            }
                        } else if ((roll = (byte) (ResourceLoader.nextPositiveInt() % 10)) < 6) {
                            wantsTurn = false;
                        } else {
                            wantsTurn = true;
                            this.chooseTurnSide();
                        }
                        this.setAnim((byte) 1, this.direction);
                        return;
                    } else if (chance < 11) {
                        if (this.chasing) {
                            if ((roll = (byte) (ResourceLoader.nextPositiveInt() % 10)) < 7) {
                                wantsTurn = false;
                            } else {
                                wantsTurn = true;
                                this.chooseTurnSide();
                            }
                        } else {
                            byte priority = this.level.actors[0].priority;
                            if ((priority != 0) && (priority != 10) && (priority != 12) && !this.level.actors[0].enabled) {
                                this.setAnim((byte) 2, this.direction);
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Only the paths that kept their priority reach here. Every branch that calls setAnim
        // returns first, so a new sequence starts unadvanced.
        nextFrame();
    }

    /**
     * The first two tests use the boss's targetY band (y ± collideRange) and reject a target at
     * world x below this creature while it faces 0. The box test passes bounds as {x offset, y
     * offset, width, height} from this position. The target's hitBox is moved into world space by
     * adding posX and scrollX.
     */
    protected final boolean checkHit(PlaneSprite target) {
        if (target == null) {
            return false;
        } else if ((this.level.boss.targetY < (this.y - this.collideRange))
                || (this.level.boss.targetY > (this.y + this.collideRange))) {
            return false;
        } else if ((target.posX + this.level.scrollX < this.x) && (this.direction == 0)) {
            return false;
        }
        int[] box = this.bounds;
        return ResourceLoader.rectsOverlap(box[0] + this.x, box[1] + this.y, box[2], box[3],
                target.hitBox[0] + target.posX + this.level.scrollX, target.hitBox[1] + target.posY,
                target.hitBox[2], target.hitBox[3]);
    }

    static {
        // One row per type, 0 to 10, with columns as listed at applyStats. For example, row 4
        // gives 420 health, 50 damage, score 480, speed 4, attack 4 percent and special 8 percent.
        stats = new int[][]{{100, 15, 0, 350, 6, 4, 6, 15, 20, 2, 0}, {220, 40, 0, 400, 6, 6, 4, 30, 4, 2, 0},
                {180, 30, 0, 400, 6, 4, 6, 15, 20, 2, 0}, {260, 50, 0, 420, 6, 6, 4, 30, 5, 2, 0},
                {420, 50, 0, 480, 7, 8, 4, 15, 4, 2, 8}, {300, 30, 0, 350, 6, 4, 7, 15, 25, 2, 0},
                {480, 50, 0, 400, 6, 4, 5, 15, 15, 2, 0}, {140, 15, 0, 400, 6, 4, 7, 15, 30, 3, 0},
                {320, 30, 0, 450, 6, 4, 5, 15, 5, 3, 0}, {120, 15, 0, 400, 6, 4, 7, 15, 30, 3, 0},
                {350, 40, 0, 420, 7, 8, 5, 15, 4, 4, 8}};

        // Eleven entries, one per frame index.
        attackFrameOffsets = new int[][]{{0, 0}, {0, 0}, {8, -5}, {14, -10}, {20, -16}, {12, -10}, {10, 0}, {8, -10}, {8, -5}, {0, 0}, {0, 0}};

        hitFrameOffsets = new int[][]{{0, 0}, {0, 2}, {1, 1}, {36, -16}, {18, -24}, {12, -30}, {8, 0}, {5, -10}, {5, 0}, {0, 0}, {0, 0}};

        // Each box holds four values used as x offset, y offset, width and height relative to the
        // sprite position.
        reachBounds = new int[][]{{0, -46, 47, 46}, {0, -44, 58, 43}, {0, -47, 47, 47}, {0, -45, 65, 45}, {0, -46, 48, 46}, {0, -54, 30, 18},
                {0, -62, 35, 25}, {0, -54, 30, 20}, {0, -51, 40, 19}, {0, -49, 27, 17}, {0, -59, 41, 46}};

        knockdownBounds = new int[][]{{-24, -47, 23, 26}, {-25, -49, 25, 28}, {-25, -45, 24, 23}, {-25, -46, 26, 24}, {-30, -47, 30, 31}, {-27, -43, 27, 28},
                {-26, -44, 26, 30}, {-36, -54, 36, 33}, {-32, -55, 34, 33}, {-34, -55, 34, 30}, {-42, -54, 42, 37}};

        bodyBounds = new int[][]{{-13, -48, 31, 49}, {-15, -49, 30, 52}, {-13, -47, 28, 47}, {-15, -46, 36, 46}, {-16, -49, 32, 49}, {-14, -54, 27, 54},
                {-14, -53, 27, 53}, {-16, -53, 36, 54}, {-17, -54, 37, 54}, {-18, -51, 35, 51}, {-16, -50, 31, 50}};

        fallBounds = new int[][]{{-33, -15, 63, 21}, {-33, -15, 63, 21}, {-33, -15, 63, 22}, {-33, -15, 63, 22}, {-33, -15, 63, 22}, {-32, -16, 66, 22},
                {-32, -16, 66, 22}, {-30, -20, 77, 24}, {-30, -20, 77, 24}, {-35, -17, 68, 24}, {-35, -17, 68, 24}};

        // Nine entries per row, one for each priority 0 to 8.
        frameIndices = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7, -1}, {8, 9, 10, 11, 12, 13, 14, 15, -1}, {0, 1, 2, 3, 4, 5, 6, 7, -1},
                {8, 9, 10, 11, 12, 13, 14, 15, -1}, {16, 17, 18, 19, 20, 21, 22, 23, 24}, {0, 1, 2, 3, 4, 5, 6, 7, -1}, {8, 9, 10, 11, 12, 13, 14, 15, -1},
                {0, 1, 2, 3, 4, 5, 6, 7, -1}, {8, 9, 10, 11, 12, 13, 14, 15, -1}, {0, 1, 2, 3, 4, 5, 6, 7, -1}, {8, 9, 10, 11, 12, 13, 14, 15, 16}};
    }
}
