import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy plane with four modes. It hovers inside a small box near its spawn point, flashes for one
 * frame, crashes with four debris pieces, or flies off. A target marker follows 30 px right and 84
 * px below its top-left corner.
 */
public final class PlaneSprite {

    // ── asset fields ─────────────────────────────────────────────────────────
    private                  Image  idleImage;
    private                  Image  altImage;
    private                  Image  sheet;
    private                  Image  effectImage;

    // ── embedded data passed to patchImage when building altImage ─────────────
    private static final byte[] altPalette = new byte[] {
        0, 0, 0, 48, 80, 76, 84, 69, -1, -1, -1, -6, -4, -46, -17, -13,
        -118, -51, 60, 7, 119, -58, 19, -23, -23, 107, -19, -17, -104, -10, -6, -51,
        -103, -33, 22, -87, -35, 53, -22, 12, 2, -18, 21, 4, -11, -7, -77, -10,
        7, 3, -26, -22, 57, 63, -121, 17, -33, 93, -96, 10
    };

    // ── static layout data ────────────────────────────────────────────────────
    private static final int[]    defaultHitBox  = new int[] { 0, 0, 32, 54 };
    /**
     * One row per crash frame. Column 0 picks the plane image: 0 is idle, anything else is the alt
     * image. Columns 1-8 are x,y offset pairs from posX/posY for the four debris pieces.
     */
    private static final int[][]  frameTable    = new int[][] {
        { 0, 42, 20, 59, 28, 72, 16,  83, 16 },
        { 1, 23, 16, 41, 18, 55, 22,  66, 23 },
        { 0, 75, 24, 22, 14, 37, 13,  50, 13 },
        { 1, 58, 30, 74, 21, 20,  9,  31,  9 },
    };
    /**
     * Rows are {x, y, w, h} source rectangles in the sheet passed to start(). Row 2 is drawn
     * twice, once mirrored.
     */
    private static final int[][]  sliceTable    = new int[][] {
        { 95, 176, 14, 11 },
        {  0,  48, 16, 16 },
        { 32,   2, 11, 26 },
    };

    /**
     * These are static, so every plane shares them. start() sets them to 38x10, which drawTarget
     * uses to centre the effect image.
     */
    private static int            effectWidth;
    private static int            effectHeight;

    // ── owning game ───────────────────────────────────────────────────────────
    Game     game;

    // ── aircraft state ────────────────────────────────────────────────────────
    /** 0=hover, 1=flash, 2=crashing with debris, 3=flying off */
    public byte   mode           = 0;
    /**
     * Stays true until start(), so render() draws nothing before the plane is launched.
     */
    public boolean inactive       = true;

    public int    posX;
    public int    posY;
    private int   speed;

    /** Bounding rectangle used by hover and flash modes. */
    private int   minX, maxX;
    private int   minY, maxY;

    /** Target marker position, kept below and right of the plane. */
    public int    targetX;
    public int    targetY;

    /** Hit box {x, y, width, height} relative to posX, posY; set from defaultHitBox on spawn. */
    public int[]  hitBox  = new int[4];

    /** Remaining hit-points (starts at 100). */
    public int    energy;

    /** Counters for the flash and the crash animation frame. */
    private int   timer;
    private int   frame;

    // ── construction ──────────────────────────────────────────────────────────

    public PlaneSprite(Game game) {
        timer = 0;
        frame = 0;
        this.game = game;

        if (idleImage == null) {
            idleImage = ResourceLoader.loadImageFromPkg("/redPlane.png");
        }
        // Puts the sprite's right edge on the screen's right edge.
        posX = game.canvas.width - idleImage.getWidth();
        posY = 120;

        if (altImage == null) {
            // alternate sprite built from the packed image and the embedded data
            altImage = ResourceLoader.patchImage(
                    "/res.pkg", "redPlane.png", altPalette);
        }
    }

    // ── spawn / init ──────────────────────────────────────────────────────────

    /**
     * Launch the plane.
     *
     * @param src   sprite sheet for the debris slices
     * @param fx    effect image drawn at the target position
     * @param mode  operational mode (see {@link #mode})
     * @param spd   base horizontal speed (added on every move)
     */
    public final void start(Image src, Image fx, byte mode, int spd) {
        inactive    = false;
        energy      = 100;
        sheet       = src;
        effectImage = fx;

        effectWidth  = 38;
        effectHeight = 10;

        if (idleImage != null) {
            // The spawn point is reset only while idleImage is set. After release() the previous
            // position is kept.
            posX = game.canvas.width - 61;
            posY = 120;
        }
        if (idleImage == null) {
            // A released plane reloads its own images, as the constructor loads them.
            idleImage = ResourceLoader.loadImageFromPkg("/redPlane.png");
            altImage = ResourceLoader.patchImage("/res.pkg", "redPlane.png", altPalette);
        }

        // Hover box: 15 px to the right of spawn and 20 px above and below. With posY 120, y stays
        // in 100..140.
        minX = posX;
        maxX = posX + 15;
        minY = posY - 20;
        maxY = posY + 20;

        // target marker below and right of the spawn point
        targetX = posX + 30;
        targetY = posY + 84;

        speed  = spd;
        timer  = 0;
        frame  = 0;
        // This shares the static array rather than copying it, so writes through hitBox change
        // defaultHitBox for every plane.
        hitBox  = defaultHitBox;
        this.mode = mode;

        this.mode = this.mode;
    }

    // ── movement ──────────────────────────────────────────────────────────────

    /**
     * Advance position and update the target marker.
     *
     * @param jitterX  additional lateral drift this tick
     * @param jitterY  additional vertical drift this tick
     */
    private void move(int jitterX, int jitterY) {
        // Speed is added before jitter and clamping. In modes 0 and 1 a positive speed just pins
        // the plane at maxX.
        posX += speed;
        posX += jitterX;
        posY += jitterY;

        if (mode == 0 || mode == 1) {
            // clamp inside the hover area
            if (posX < minX) {
                posX = minX;
            } else if (posX > maxX) {
                posX = maxX;
            }
            if (posY < minY) {
                posY = minY;
            } else if (posY > maxY) {
                posY = maxY;
            }
            // keep the target marker below the plane
            targetX = posX + 30;
            targetY = posY + 84;
        } else if (mode == 3) {
            targetX = posX + 30;
            targetY = posY + 84;
        } else if (mode == 2) {
            // Leaving past the right or bottom edge ends the crash. Because render() then returns
            // early, the 5000 progress is awarded only once per launch.
            if (posX > game.canvas.width || posY > game.canvas.height) {
                inactive = true;
                ((BattleActor) game.actors[0]).addProgress(5000);
                frame = 0;
            }
            // track horizontal position only
            targetX = posX + 30;
        }
    }

    // ── rendering ─────────────────────────────────────────────────────────────

    /** Draw the effect image centred on the target marker position. */
    private void drawTarget(Graphics g) {
        g.setClip(0, 0, game.canvas.width, game.canvas.height);
        int tx = targetX - (effectWidth  >> 1);
        int ty = targetY - (effectHeight >> 1);
        g.drawImage(effectImage, tx, ty, 20);
    }

    /** Main draw + update call. Updates position/timers then blits the correct sprite. */
    public final void render(Graphics g) {
        g.setClip(0, 0, game.canvas.width, game.canvas.height);

        if (inactive) return;

        if (mode == 0) {
            // hover with random jitter unless the game state is 5 or 1
            if (game.state != 5 && game.state != 1) {
                // Java's remainder keeps the dividend's sign. The drift is therefore -4..4 if
                // nextInt can return negatives, and 0..4 otherwise.
                int jx = ResourceLoader.nextInt() % 5;
                int jy = ResourceLoader.nextInt() % 5;
                move(jx, jy);
            }
            g.drawImage(idleImage, posX, posY, 20);

        } else if (mode == 1) {
            // flash cycle: draw alt then back to idle
            if (timer < 1) {
                g.drawImage(altImage, posX, posY, 20);
                if (game.state != 5) {
                    timer += 1;
                }
            } else {
                g.drawImage(idleImage, posX, posY, 20);
                timer = 0;
                mode  = 0;
                // Returning here skips the health bar and target marker for this one frame.
                return;
            }

        } else if (mode == 3) {
            // fly off at a fixed speed
            if (game.state != 5) {
                // Speed is overwritten for good, and mode 3 has no clamp, so the plane moves 8 px
                // right per tick until it is off screen.
                speed = 8;
                move(0, 0);
            }
            g.drawImage(idleImage, posX, posY, 20);

        } else if (mode == 2) {
            // plane plus four debris slices
            if (frameTable[frame][0] == 0) {
                g.drawImage(idleImage, posX, posY, 20);
            } else {
                g.drawImage(altImage, posX, posY, 20);
            }

            // piece 1
            int w = sliceTable[0][2], h = sliceTable[0][3];
            ResourceLoader.drawTransformed(g, sheet,
                    sliceTable[0][0], sliceTable[0][1], w, h,
                    posX + frameTable[frame][1], posY + frameTable[frame][2],
                    ResourceLoader.transformNone);

            // piece 2
            w = sliceTable[1][2]; h = sliceTable[1][3];
            ResourceLoader.drawTransformed(g, sheet,
                    sliceTable[1][0], sliceTable[1][1], w, h,
                    posX + frameTable[frame][3], posY + frameTable[frame][4],
                    ResourceLoader.transformNone);

            // pieces 3 & 4 — same slice, the second one flipped
            w = sliceTable[2][2]; h = sliceTable[2][3];
            ResourceLoader.drawTransformed(g, sheet,
                    sliceTable[2][0], sliceTable[2][1], w, h,
                    posX + frameTable[frame][5], posY + frameTable[frame][6],
                    ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(g, sheet,
                    sliceTable[2][0], sliceTable[2][1], w, h,
                    posX + frameTable[frame][7], posY + frameTable[frame][8],
                    ResourceLoader.transformFlipX);

            // advance to next animation frame (wraps after 4)
            if (game.state != 5 && game.state != 1) {
                // The frame advances before move(). move() can reset it to 0 when the plane leaves
                // the screen, and the wrap check below keeps it in 0..3 for the next indexing.
                frame += 1;
                move(5, 5);
            }
            if (frame >= 4) frame = 0;
        }

        // health bar
        game.drawBar(g, posX + 10, posY - 10, 25, energy / 4, false);

        drawTarget(g);
    }

    // ── damage / teardown ─────────────────────────────────────────────────────

    /** Subtract damage from the plane's energy pool. */
    public final void reduceEnergy(int amount) {
        // There is no lower bound, so energy can go below zero.
        energy -= amount;
    }

    /** Release all image references and mark inactive. */
    public final void release() {
        inactive    = true;
        idleImage   = null;
        altImage    = null;
        effectImage = null;
        sheet       = null;
    }
}
