import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pickup with three kinds. Types 0-2 heal, types 3-4 add progress, and types 5-7 attach to the
 * actor and carry a count. The shared sprite sheet must be set with setImage() before painting.
 */
public final class FrameAnimator {

    // ── animation type constants ──────────────────────────────────────────────
    // 0-2 = heal pickups
    // 3-4 = progress pickups
    // 5-7 = pickups attached to the actor

    // ── static layout tables (never modified) ─────────────────────────────────
    // 8 source-rect slices, one per animation type
    private static short[][] sourceRects = new short[][] {
        {39, 16, 21, 14},
        {34,  0, 31, 16},
        { 0, 18, 39, 20},
        { 0,  0, 11, 15},
        {11,  0, 23, 18},
        {39, 30, 17,  7},
        {39, 37, 25,  6},
        { 0, 38, 22,  5}
    };

    // base draw offset for each animation type
    private static short[][] offsets = new short[][] {
        {-10, -10},
        {-15, -12},
        {-19, -14},
        {-5,  -13},
        {-13, -11},
        {-8,   -4},
        {-12,  -4},
        {-11,  -3}
    };

    // per-type size pair returned by getSize()
    private static short[][] frameSizes = new short[][] {
        {4, 4},
        {4, 4},
        {5, 6},
        {2, 2},
        {2, 7},
        {3, 3},
        {3, 2},
        {4, 2}
    };

    // anchor rectangle per type  {x, y, w, h}
    private static int[][] anchors = new int[][] {
        { -9, -10, 19, 12},
        {-13, -12, 29, 14},
        {-18, -14, 38, 16},
        { -5, -13, 11, 13},
        {-13, -11, 23, 16},
        { -8,  -5, 17,  8},
        {-12,  -4, 25,  6},
        {-11,  -3, 22,  5}
    };

    // value per type: amount granted for types 0-4, countdown for types 5-7
    private static short[] durations = new short[] {60, 180, 500, 100, 1000, 4, 4, 4};

    // Y offsets used by the drop-in sequences
    private static byte[] yOffsetsA = new byte[] {-25, -30, -25, -15, 0};
    /**
     * Both drop-in tables have 5 entries. The drop-in takes 5 updates, and a sixth update moves it
     * to the resting phase.
     */
    private static byte[] yOffsetsB = new byte[] {-25, -30, -25, -15,  0};

    // bounce-arc Y offsets (rises to a peak, then falls back)
    private static byte[] bounceOffsets = new byte[] {
        -50, -70, -80, -85, -80, -70, -50, -20, 0
    };

    // ── owning game reference ─────────────────────────────────────────────────
    private Game   owner;

    // ── sprite sheet (shared across all instances) ────────────────────────────
    private static Image image;

    // ── per-instance state ────────────────────────────────────────────────────
    /** Animation type currently loaded (0–7). */
    public byte  type;

    /** Screen X of the active animation origin. */
    public int   baseX;
    /** Screen Y of the active animation origin. */
    public int   baseY;

    /** True while the pickup can be collected. */
    public boolean ready = true;
    /** Visibility flag; gates paint and attach. */
    public boolean active = false;
    /** True when the pickup is finished or unused; gates update, paint and attach. */
    public boolean done = true;

    /** Amount granted on pickup, or remaining count for types 5–7. */
    private int    countdown;

    /** Vertical animation offset added when drawing. */
    public byte   offsetY;

    /** Four-element anchor rect from the anchor table. */
    public int[]  currentAnchor;

    // ── physics sub-phase fields ──────────────────────────────────────────────
    /** Sub-phase (1=bounce, 2=collectable, 3=attached, 4/6=drop-in, 5/7=resting). */
    private byte   currentPhase;

    /** Counter within the current phase's sequence. */
    private byte   phaseTick;

    // ── construction ──────────────────────────────────────────────────────────

    public FrameAnimator(Game game) {
        this.owner = game;
    }

    // ── class-level image setup ───────────────────────────────────────────────

    /** Assign the sprite sheet used by all FrameAnimator instances. */
    public static final void setImage(Image src) {
        // A null is ignored and the previous sheet stays in place. The sheet is static, so this
        // affects all instances.
        if (src == null) return;
        image = src;
    }

    // ── initialisation ────────────────────────────────────────────────────────

    /**
     * Activate this animation.
     *
     * @param type    animation type 0–7 (see table comments)
     * @param x       screen X origin
     * @param y       screen Y origin
     * @param animateIn  true to start with the drop-in or bounce animation
     */
    public final void start(byte type, int x, int y, boolean animateIn) {
        // An out-of-range type leaves the instance untouched, so a fresh one stays done.
        if (type < 0 || type >= 8) return;

        this.type = type;
        baseX   = x;
        baseY   = y;
        ready   = false;
        // For types 0-4 this is the amount granted: heal 60/180/500 or progress 100/1000. For
        // types 5-7 it is a count of 4 that only countDown() lowers.
        countdown = durations[type];

        // Shares the table row itself, so writes through currentAnchor change the table.
        currentAnchor = anchors[type];

        offsetY = 0;
        active  = true;
        done    = false;

        // initialise physics sub-phase based on type and flag
        switch (type) {
            case 0:
            case 1:
            case 2:
                // drop in first, or rest immediately
                if (animateIn) {
                    setPhase((byte) 4);
                    return;
                }
                setPhase((byte) 5);
                return;
            case 3:
            case 4:
                if (animateIn) {
                    setPhase((byte) 6);
                    return;
                }
                setPhase((byte) 7);
                return;
            case 5:
            case 6:
            case 7:
                // bounce first, or be collectable immediately
                if (animateIn) {
                    setPhase((byte) 1);
                    return;
                }
                setPhase((byte) 2);
                break;
            default:
                break;
        }
    }

    // ── physics phase management ──────────────────────────────────────────────

    /** Transition to a new physics sub-phase and reset per-phase flags. */
    public final void setPhase(byte phase) {
        currentPhase = phase;
        offsetY = 0;

        switch (currentPhase) {
            case 1:
                // bounce animation, not collectable yet
                ready    = false;
                phaseTick = 0;
                break;
            case 2:
                // collectable while the count remains
                ready = countdown != 0;
                phaseTick = 0;
                break;
            case 3:
                // attached: hidden but still alive
                done   = false;
                active = false;
                break;
            case 4:
                // drop-in animation, not collectable yet
                ready    = false;
                phaseTick = 0;
                break;
            case 5:
            case 7:
                // resting, collectable
                ready = true;
                break;
            case 6:
                // drop-in animation, not collectable yet
                ready    = false;
                phaseTick = 0;
                break;
        }
    }

    // ── tick ──────────────────────────────────────────────────────────────────

    /** Called once per logic frame. Drives the active physics phase. */
    public final void update() {
        if (done) return;

        switch (type) {
            case 0:
            case 1:
            case 2:
                stepHealPickup();
                break;
            case 3:
            case 4:
                stepProgressPickup();
                break;
            case 5:
            case 6:
            case 7:
                stepUnitPickup();
                break;
        }
    }

    // ── render ────────────────────────────────────────────────────────────────

    /** Draw the current animation frame to the graphics context. */
    public final void paint(Graphics g) {
        if (done || !active) return;

        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                drawSprite(g, sourceRects[type], offsets[type]);
                break;
            case 5:
            case 6:
            case 7:
                drawBanner(g, sourceRects[type], offsets[type]);
                break;
        }
    }

    // ── effect trigger ────────────────────────────────────────────────────────

    /**
     * Apply this pickup to the given actor while it is visible and collectable.
     */
    public final void attach(BattleActor actor) {
        // All three gates must pass. done stops finished pickups, active stops hidden ones, and
        // ready stops those still animating.
        if (done || !active || !ready) return;

        switch (type) {
            case 0:
            case 1:
            case 2:
                actor.heal(countdown);
                active  = false;
                done    = true;
                break;
            case 3:
            case 4:
                actor.addProgress(countdown);
                active  = false;
                done    = true;
                break;
            case 5:
            case 6:
            case 7:
                // The actor receives the pickup before it switches to phase 3, so it is still
                // active and collectable at that moment.
                actor.attach(this);
                setPhase((byte) 3);
                break;
        }
    }

    // ── countdown helpers ─────────────────────────────────────────────────────

    /** Decrement countdown by one tick. */
    public final void countDown() {
        // There is no floor, so repeated calls drive the count negative.
        --countdown;
    }

    /** Returns true when countdown has run out. */
    public final boolean isCountdownOver() {
        return countdown <= 0;
    }

    // ── physics steps ─────────────────────────────────────────────────────────

    /** Drop-in sequence for types 0–2, then rest in phase 5. */
    private void stepHealPickup() {
        if (currentPhase != 4) return;

        if (phaseTick < yOffsetsA.length) {
            offsetY = yOffsetsA[phaseTick];
            phaseTick++;
        } else {
            setPhase((byte) 5);
        }
    }

    /** Drop-in sequence for types 3–4, then rest in phase 7. */
    private void stepProgressPickup() {
        if (currentPhase != 6) return;

        if (phaseTick < yOffsetsB.length) {
            offsetY = yOffsetsB[phaseTick];
            phaseTick++;
        } else {
            setPhase((byte) 7);
        }
    }

    /**
     * Bounce arc for types 5–7 over 9 ticks, then phase 2;
     * in phase 2 flicker out once the countdown has run out.
     */
    private void stepUnitPickup() {
        if (currentPhase == 1) {
            // bounce arc
            if (phaseTick < bounceOffsets.length) {
                offsetY = bounceOffsets[phaseTick];
                phaseTick++;
            } else {
                setPhase((byte) 2);
            }
        } else if (currentPhase == 2) {
            // The flicker starts only once the count reaches zero. phaseTick is 0 from
            // setPhase(2), so ticks 0,2,4,6 are visible and 1,3,5,7 hidden. The ninth call ends
            // the pickup.
            if (countdown <= 0) {
                // flicker out over 8 ticks
                if (phaseTick < 8) {
                    active = (phaseTick & 1) == 0;
                    phaseTick++;
                } else {
                    active = false;
                    done   = true;
                }
            }
        }
    }

    // ── drawing helpers ───────────────────────────────────────────────────────

    /**
     * Draw a source-rect slice at the animation's world position.
     *
     * @param g      graphics
     * @param src    {x, y, w, h} into the sprite sheet
     * @param offset {offsetX, offsetY} relative to baseX/baseY
     */
    private void drawSprite(Graphics g, short[] src, short[] offset) {
        int sx = baseX + offset[0] - owner.scrollX;
        // A negative offsetY raises the sprite. For example, -30 draws it 30 px higher.
        int sy = baseY + offset[1] + offsetY + owner.swayOffset;

        ResourceLoader.drawTransformed(g, image,
                src[0], src[1], src[2], src[3],
                sx, sy, ResourceLoader.transformNone);
    }

    /**
     * Draw a rotated/transformed source-rect slice (used by types 5–7).
     * The rotation cycles based on phaseTick so the sprite spins while bouncing.
     *
     * @param g      graphics
     * @param src    {x, y, w, h} into the sprite sheet
     * @param offset {offsetX, offsetY} for this type
     */
    private void drawBanner(Graphics g, short[] src, short[] offset) {
        if (currentPhase == 1) {
            // transform cycles through four steps with the tick
            int rot = phaseTick & 3;
            int screenBX = baseX - owner.scrollX;
            int screenBY = baseY + offsetY;

            if (rot == 1) {
                rot = ResourceLoader.transformNone;
            } else if (rot == 2) {
                rot = ResourceLoader.transform90;
            } else if (rot == 3) {
                rot = ResourceLoader.transform180;
            } else if (rot == 0) {
                rot = ResourceLoader.transform270;
            }

            ResourceLoader.drawTransformedAt(g, image,
                    src[0], src[1], src[2], src[3],
                    screenBX, screenBY,
                    offset[0], offset[1],
                    rot);
        } else if (currentPhase == 2) {
            // static while collectable — reuse sprite draw
            drawSprite(g, src, offset);
        }
    }

    // ── external setters ──────────────────────────────────────────────────────

    /** Reposition the animation origin. */
    public final void setBase(int x, int y) {
        baseX = x;
        baseY = y;
    }

    /** Nudge the origin by a delta. */
    public final void shift(int dx, int dy) {
        baseX += dx;
        baseY += dy;
    }

    /** Return the size pair for the current animation type. */
    public final short[] getSize() {
        // Returns the shared table row. Callers must not modify it.
        return frameSizes[type];
    }
}
