/*
 * Runs one battle screen: it keeps pools of actors, bullets, effects and a boss, updates them, and
 * paints them in order of their Y so that lower sprites cover higher ones. Each frame,
 * buildDrawQueue must fill actorTimers before drawUnits reads it, because drawUnits clears each
 * row and resets drawCount as it goes. drawScene scrolls the tile map with two pairs of off-screen
 * images, swapping between the two in each pair and painting only the tile columns that newly come
 * into view. killCount is shared as a vertical sway offset: setPendingState(3) sets it to 4,
 * swayStep changes it, and drawScene adds it to layer Y positions. phase chooses which branch
 * drawStage and drawPhaseBackground paint, and randomPhase with countdown shapes the wipe drawn by
 * drawWipe.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /* UI state */
    public GameCanvas canvas;
    public byte state = 1;
    public int blinkCounter = 0;
    public byte mode = 0;              // operational mode
    public byte subMode = 0;
    /**
     * Static, so every instance draws the blink indicator on this same row. drawLayer's baseY
     * parameter hides this field inside that method.
     */
    public static int baseY = 112;       // anchored Y baseline for UI elements

    private Image bossImage;
    private Image digitImage;       // sprite digits
    private Image blinkImage;
    private Image backImage;
    private Image timerImage;       // "time" image
    private Image livesImage;

    /**
     * Despite its name, this is read as a pixel offset. drawScene adds it to the Y of the
     * foreground image and of the sparse layers, and swayStep swings it between -4 and 4.
     */
    public int killCount = 0;

    /* scene */
    // parallax shift for the back layer
    private int layerIndex = 2;
    private short[][] caseLayer;
    /**
     * foreLayer and collisionLayer2 are sparse lists for drawLayer. Each row is {tile row, tile
     * column, tile id}.
     */
    private short[][] foreLayer;
    /**
     * activeLayer and spawnLayer are dense grids for the strip painters, indexed [row][column -
     * range[2]].
     */
    private short[][] activeLayer;
    private short[][] collisionLayer2;
    private short[][] spawnLayer;

    private byte pendingState2 = 0;
    public boolean blinking = false;

    /**
     * Counted up by tick(). The HUD shows 30 - budget in mode 3, subMode 3.
     */
    private int budget = 0;
    /**
     * Milliseconds. drawHud splits it into minutes and seconds; for example 125000 shows as 2 and
     * 5.
     */
    public long timeLeft = 0;

    private short[][] collisionMap;
    public Sprite[] actors = new Sprite[8];
    public BattleActor hero;
    public Actor[] bullets = new Actor[30];
    public FrameAnimator[] effects = new FrameAnimator[20];
    public PlaneSprite boss;
    /**
     * Draw queue. Each row is {sort key Y, kind (0 actor, 1 bullet, 2 effect, 3 boss), pool
     * index}. buildDrawQueue writes one row per live entry, so it must hold up to 8 + 30 + 20 + 1
     * = 59 rows.
     */
    private int[][] actorTimers;
    private int drawCount = 0;
    /**
     * -1 means nothing is selected. drawHud flashes a unit slot only for indices 1 to 7.
     */
    public int selectedIndex = -1;

    /**
     * Each image pair is used back and forth: bgIndex picks the current back buffer and drawY the
     * current foreground buffer, while the other image holds the previous frame to copy from.
     */
    private Image[] backBuffers = new Image[2];
    private Graphics[] backGraphics = new Graphics[2];
    private Image[] fgFrames = new Image[2];
    private Graphics[] fgGraphics = new Graphics[2];
    private int bgIndex = 0;
    private int drawY = 0;
    /**
     * When true, the next drawScene rebuilds both buffers from scratch instead of scrolling them.
     */
    public boolean needsRedraw = true;

    private int bgWidth = 0;
    private int bgHeight = 0;
    private int buffer2Width = 0;
    private int buffer2Height = 0;
    private final int[][] colorPalette =
        {{-1299119100, -2190581},
        {-1305181745, -3755980},
        {-1305181745, -3755980},
        {-1299119100, -2190581},
        {-1305181745, -3755980}};

    /**
     * While set, updateUnits freezes bullets, effects and (outside mode 0, subMode 0) actors.
     */
    private boolean isExiting = false;

    /**
     * In mode 0, subMode 0, actor 0 is updated only while this is below 3 or above 27.
     */
    private int comboTimer2 = 0;

    private int phase = 0;   // drives the phase state machine of the screens below
    private int introX = 0;
    private int introY = 0;
    /**
     * Grows to shrink the wipe. At 16 the squares of pattern 0 vanish.
     */
    private int countdown;
    /**
     * Selects the wipe pattern, 0 to 2. Any other value makes drawWipe paint nothing.
     */
    int randomPhase;

    /**
     * Static ticks for the loading animation, kept across instances.
     */
    private static int animTick2 = 0;
    private static int cachedStage = 0;

    /**
     * All four are indexed by sceneIndex in drawScene. bgSpeedX and bgSpeedY are negated into the
     * Y origin of the back and foreground strips, hitboxHeights is the Y of the foreground image,
     * and animOffsets raises collisionLayer2.
     */
    private final int[] bgSpeedX;
    private final int[] bgSpeedY;
    private final int[] hitboxHeights;
    private final int[] animOffsets;

    /**
     * Paints the current phase. Phase 0 is the live scene, phase 1 is a list of text labels, phase
     * 2 slides two images into place, and phase 3 holds them still. The icon at the bottom left is
     * drawn in every phase.
     */
    private void drawStage(Graphics graphics) {
        if (phase == 0) {
            // scene
            buildDrawQueue();
            drawUnits(graphics);
            // Covers the whole screen, passing panelHeight as fillQuad's last argument, the slot
            // drawMenu fills with a colour.
            fillQuad(graphics, 0, 0, canvas.width, canvas.height, panelHeight);

        } else if (phase == 1) {
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, canvas.width, canvas.height);
            graphics.fillRect(0, 0, canvas.width, canvas.height);
            graphics.setColor(0xefd561);

            int rowCount = 0;

            for (int i1 = 0; i1 < labels.length; i1++) {
                // Both branches of the test give -72, so every label starts at labelX - 80. Rows
                // are fontHeight + 3 pixels apart, starting at labelY.
                graphics.drawString(labels[i1], labelX + (((i1 != 0) && (i1 != 9)) ? -72 : -72) - 8, labelY + (GameCanvas.fontHeight + 3) * i1, 20);
            }

        } else if (phase == 2) {
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, canvas.width, canvas.height);
            graphics.fillRect(0, 0, canvas.width, canvas.height);

            graphics.drawImage(bossImage, introX, introY, 20);
            canvas.drawSprite(graphics, canvas.mdatEntries[0][(canvas.mdatEntries[0]).length - 1], slideX + canvas.width, hitCount, false);

            // The sprite slides left by 2 pixels per frame and stops at -36, while the image moves
            // right until introX reaches 0.
            slideX -= 2;

            if (slideX < -36) {
                slideX = -36;
            }

            introX += 2;

            if (introX > 0) {
                introX = 0;
            }

            // Moves on only when both motions have finished. For example, slideX starting at 0
            // needs 18 frames.
            if ((slideX == -36) && (introX == 0)) {
                phase++;
            }
        } else if (phase == 3) {
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, canvas.width, canvas.height);
            graphics.fillRect(0, 0, canvas.width, canvas.height);
            graphics.drawImage(bossImage, introX, introY, 20);

            canvas.drawSprite(graphics, canvas.mdatEntries[0][(canvas.mdatEntries[0]).length - 1], slideX + canvas.width, hitCount, false);
            graphics.setClip(0, 0, canvas.width, canvas.height);
        }

        drawIcon(graphics, 4, canvas.height - 9);
    }

    /**
     * Paints a black transition over the screen. In pattern 0, 16-pixel squares shrink around
     * their centres as countdown grows; at countdown 4 each square is 12 by 12, inset by 2.
     * Patterns 1 and 2 draw horizontal or vertical bands that get thinner further along: band i is
     * (16 - countdown) + 11 - i pixels thick.
     */
    private final void drawWipe(Graphics graphics) {
        graphics.setClip(0, 0, canvas.width, canvas.height);
        graphics.setColor(0x000000);

        switch (randomPhase) {
            case 0:
                // There are 11 columns of 16 pixels, and enough rows to cover the height plus one
                // partial row.
                for (int i3 = 0; i3 < (canvas.height / 16) + 1; i3++) {
                    for (int i2 = 0; i2 < 11; i2++) {
                        graphics.fillRect((i2 * 16) + (countdown / 2), (i3 * 16) + (countdown / 2), 16 - countdown, 16 - countdown);
                    }
                }
                return;

            case 1:
                for (int i5 = 0; i5 < (canvas.height / 16) + 1; i5++) {
                    graphics.fillRect(0, i5 * 16, canvas.width, (16 - countdown) + 11 - i5);
                }

                return;

            case 2:
                for (int i4 = 0; i4 < 11; i4++) {
                    graphics.fillRect(i4 * 16, 0, (16 - countdown) + 11 - i4, canvas.height);
                }

                return;
        }
    }

    /**
     * In phases 0 to 2, backImage is centred on backX, backY (anchor 3 is HCENTER plus VCENTER).
     * Phase 2 adds the letterbox at the cursor. Phase 3 clears the screen to black and leaves the
     * pen white for whatever is drawn next, and it is the only phase that skips the icon.
     */
    private void drawPhaseBackground(Graphics graphics) {
        if (phase == 0) {
            graphics.setClip(0, 0, canvas.width, canvas.height);
            graphics.drawImage(backImage, backX, backY, 3);

        } else if (phase == 1) {
            graphics.setClip(0, 0, canvas.width, canvas.height);
            graphics.drawImage(backImage, backX, backY, 3);
        } else if (phase == 2) {
            graphics.setClip(0, 0, canvas.width, canvas.height);
            graphics.drawImage(backImage, backX, backY, 3);
            drawLetterbox(graphics, cursorX, cursorY);
        } else if (phase == 3) {
            graphics.setClip(0, 0, canvas.width, canvas.height);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, canvas.width, canvas.height);
            graphics.setColor(0xffffff);
        }

        if (phase != 3) {
            drawIcon(graphics, 4, canvas.height - 9);
        }
    }

    /**
     * Paints a 76-pixel-wide popup centred on menuX. Its height is fontHeight * 5 + 8; a font
     * height of 12 gives 68. Three 24-pixel trim pieces run across the top, mirrored across the
     * bottom. Two vertical lines join the trim at the sides. Then each option is drawn centred
     * (anchor 17 is TOP plus HCENTER), with the pendingState row in the brighter colour.
     */
    private void drawMenu(Graphics graphics) {
        int color = -872415232;

        int i2 = menuX - 38;
        int boxY = menuY - 10;
        int padA = 0;
        int i5 = GameCanvas.fontHeight * 5 + 8 + 20 - 20;

        fillQuad(graphics, i2, boxY, 76, i5, color);

        int padB = 0;
        int padC = 0;
        int padD = 0;
        int padE = 0;

        int edgeInset = boxY + 2;
        int left2 = edgeInset + 7;

        int col
                = i2 + 2;
        int borderRight = i2 + 76 - 3;
        int bottomY = (boxY + i5) - 2;
        int i3 = bottomY - 7;

        for (int slot = 0; slot < 3; slot++) {
            int slotX = col + (slot * 24);

            ResourceLoader.drawTransformed(graphics, canvas.uiImage, 56, 66, 24, 7, slotX, edgeInset, ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, canvas.uiImage, 56, 66, 24, 7, slotX, i3, ResourceLoader.transformFlipY);
        }

        // The clip is reset to a fixed 176 by 208 area after drawTransformed, so that the border
        // lines and text are not cut off by any clip that call leaves behind.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0x856617);

        int i6 = i3 - 1;

        graphics.drawLine(col, left2, col, i6);
        graphics.drawLine(borderRight, left2, borderRight, i6);

        for (int row = 0; row < optionLabels.length; row++) {
            if (row == pendingState) {
                graphics.setColor(0xffd561);
            } else {
                graphics.setColor(0xac8825);
            }

            graphics.drawString(optionLabels[row], menuX, menuY + (row * (GameCanvas.fontHeight + 2)), 17);
        }

        canvas.drawToggle(graphics, canvas.uiImage, 2, canvas.height - 16, true);
        canvas.drawToggle(graphics, canvas.uiImage, canvas.width - 15, canvas.height - 16, false);
    }

    /**
     * While loadStep is 100 or less, a four-frame animation plays back and forth. i1 counts 0 to
     * 7, and every 8 ticks the direction flips, so pageIdx runs 0 to 7 and then 8 down to 1. Pairs
     * of pages map to frames 0 to 3. For example, tick 10 gives i1 2 and an odd half, so page 6
     * and frame 3, taken from x = 127 + 72. The percentage text is drawn in every case.
     */
    private void drawProgress(Graphics graphics) {
        if (loadStep <= 100) {
            int i1 = animTick2 % 8;
            // Uses the value before the increment, so the tick moves forward exactly once per
            // call.
            int loadingTick = animTick2++ / 8;
            int i3 = loadingTick % 2;
            int pageIdx;

            if (i3 == 0) {
                pageIdx = i1;
            } else {
                pageIdx = 8 - i1;
            }

            if (pageIdx < 2) {
                cachedStage = 0;
            } else if (pageIdx < 4) {
                cachedStage = 1;
            } else if (pageIdx < 6) {
                cachedStage = 2;
            } else {
                cachedStage = 3;
            }

            ResourceLoader.drawTransformed(graphics, canvas.uiImage, 127 + (24 * cachedStage), 0, 24, 51, 16, 150, ResourceLoader.transformNone);
            graphics.setClip(0, 0, canvas.width, canvas.height);
        }

        graphics.setColor(0xff0000);
        graphics.drawString(("" + loadStep) + "%", 44, 180, 20);
    }

    /**
     * Paints the queue in sorted order, sending each row to the pool its kind names. A boss row is
     * skipped if the boss has become null since the queue was built. Every row is zeroed and
     * drawCount is reset, so a second call before buildDrawQueue paints nothing.
     */
    private void drawUnits(Graphics graphics) {
        for (int i = 0; i < drawCount; i++) {
            if (actorTimers[i][1] == 0) {
                actors[actorTimers[i][2]].paint(graphics);
            } else if (actorTimers[i][1] == 1) {
                bullets[actorTimers[i][2]].draw(graphics);
            } else if (actorTimers[i][1] == 2) {
                effects[actorTimers[i][2]].paint(graphics);
            } else if ((actorTimers[i][1] == 3) && (boss != null)) {
                boss.render(graphics);
            }

            actorTimers[i][0] = 0;
            actorTimers[i][1] = 0;
            actorTimers[i][2] = 0;
        }

        drawCount = 0;
    }

    /**
     * Advances every pool one step. An actor whose enabled flag is true is skipped, and the same
     * false value is what buildDrawQueue requires for drawing. In mode 0, subMode 0, isExiting is
     * ignored for actors, and only actor 0 is held back by comboTimer2.
     */
    private void updateUnits() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                if (actors[i].enabled) {
                    continue;
                }

                if ((mode == 0) && (subMode == 0)) {
                    if (i == 0) {
                        if ((comboTimer2 < 3) || (comboTimer2 > 27)) {
                            actors[i].update();
                        }
                    } else {
                        actors[i].update();
                    }
                } else {
                    if (isExiting) {
                        continue;
                    }

                    actors[i].update();
                }
            }
        }

        for (int i1 = 0; i1 < bullets.length; i1++) {
            if ((bullets[i1] != null) && (bullets[i1].done == false)) {
                if (isExiting) {
                    continue;
                }

                bullets[i1].tick();
            }
        }

        for (int i2 = 0; i2 < effects.length; i2++) {
            if ((effects[i2] != null) && (effects[i2].done == false)) {
                if (isExiting) {
                    continue;
                }

                effects[i2].update();
            }
        }
    }

    /**
     * Collects every live bullet, live effect, active boss in mode 1, and drawable actor, keyed by
     * its Y. It then sorts the queue in ascending Y so that drawUnits paints nearer, lower objects
     * last.
     */
    private void buildDrawQueue() {
        drawCount = 0;

        for (int i = 0; i < bullets.length; i++) {
            if ((bullets[i] != null) && (bullets[i].done == false)) {
                actorTimers[drawCount][0] = bullets[i].posY;
                actorTimers[drawCount][1] = 1;
                actorTimers[drawCount][2] = i;
                drawCount++;
            }
        }

        for (int i1 = 0; i1 < effects.length; i1++) {
            if ((effects[i1] != null) && (effects[i1].done == false)) {
                actorTimers[drawCount][0] = effects[i1].baseY;
                actorTimers[drawCount][1] = 2;
                actorTimers[drawCount][2] = i1;
                drawCount++;
            }
        }

        if ((mode == 1) && (boss != null) && (boss.inactive == false)) {
            actorTimers[drawCount][0] = boss.targetY;
            actorTimers[drawCount][1] = 3;
            actorTimers[drawCount][2] = 0;
            drawCount++;
        }

        for (int i2 = 0; i2 < actors.length; i2++) {
            if ((actors[i2] != null) && (actors[i2].enabled == false)) {
                actorTimers[drawCount][0] = actors[i2].y;
                actorTimers[drawCount][1] = 0;
                actorTimers[drawCount][2] = i2;
                drawCount++;
            }
        }

        // selection sort of the queue by its first column
        for (int i3 = 0; i3 < (drawCount - 1); i3++) {
            int minIdx = i3;

            for (int i5 = i3 + 1; i5 < drawCount; i5++) {
                if (actorTimers[minIdx][0] > actorTimers[i5][0]) {
                    minIdx = i5;
                }
            }

            int i7 = actorTimers[i3][0];
            int tmpB = actorTimers[i3][1];
            int tmpC = actorTimers[i3][2];

            actorTimers[i3][0] = actorTimers[minIdx][0];
            actorTimers[i3][1] = actorTimers[minIdx][1];
            actorTimers[i3][2] = actorTimers[minIdx][2];

            actorTimers[minIdx][0] = i7;
            actorTimers[minIdx][1] = tmpB;
            actorTimers[minIdx][2] = tmpC;
        }
    }

    /**
     * Draws the HUD on top of the scene. The hero's health and maximum are shown divided by 4.
     * Mode 2 adds a minutes and seconds timer, and mode 3, subMode 3 shows 30 - budget. Other
     * parts are the blinking indicator, the streak count, and a flashing slot for the selected
     * unit.
     */
    private void drawHud(Graphics graphics) {
        if (isConfirm) {
            drawSelectionItems(graphics);
        }

        drawPlayerPanel(graphics, attackState, bossPhase2, hero.maxHealth / 4, hero.health / 4);

        int i1 = hero.progress;
        drawNumber(graphics, digitImage, i1, canvas.width - 10, bossPhase2 - 25, 0);

        if (mode == 2) {
            // For example, 125000 ms gives 125 seconds, then 2 minutes and 5 seconds. The minutes
            // go at x 111 and the seconds at x 135, with the separator taken from the digit strip
            // at x 80.
            int i2 = (int) (timeLeft / 1000);
            int i3 = i2 / 60;
            int i5 = i2 - (i3 * 60);

            drawClipped(0, 0, 52, 12, 42, 35, graphics, timerImage);

            if ((i3 >= 0) && (digitImage != null)) {
                drawNumber(graphics, digitImage, i3, 111, 37, 0);
            }

            drawClipped(80, 0, 8, 8, 111, 37, graphics, digitImage);

            if ((i5 >= 0) && (digitImage != null)) {
                drawNumber(graphics, digitImage, i5, 135, 37, 1);
            }

        } else if ((mode == 3) && (subMode == 3)) {
            drawClipped(0, 0, 48, 12, 50, 36, graphics, livesImage);
            drawNumber(graphics, digitImage, 30 - budget, 124, 39, 1);
        }

        if (blinking) {
            // The indicator steps right by 3 pixels per phase: width - 11 for phases 0 and 1,
            // width - 8, then width - 5. Anchor 24 is TOP plus RIGHT.
            int blinkPhase = blinkCounter % 4;
            graphics.setClip(0, 0, canvas.width, canvas.height);

            if ((blinkPhase == 0) || (blinkPhase == 1)) {
                graphics.drawImage(blinkImage, (canvas.width - 6) - 5, baseY, 24);
            } else if (blinkPhase == 2) {
                graphics.drawImage(blinkImage, (canvas.width - 3) - 5, baseY, 24);
            } else if (blinkPhase == 3) {
                graphics.drawImage(blinkImage, canvas.width - 5, baseY, 24);
            }
        }

        int i6;
        // The cast requires actors[0] to be a BattleActor whenever state is 0 and it is not mode
        // 1, subMode 5.
        if (((mode != 1) || (subMode != 5)) && (state == 0) && ((i6 = ((BattleActor) actors[0]).streak) > 0)) {
            drawStreak(graphics, i6);
        }

        if (selectedIndex == -1) {
            return;
        }

        if (selectedIndex > 0 && selectedIndex < 8) {
            // A unit whose tag is 0 or less flashes: it is drawn on odd values of bonusScore, four
            // times in 8 frames, and then the selection is cleared.
            if ((actors[selectedIndex].tag <= 0)) {
                if (bonusScore % 2 == 1) {
                    drawUnitSlot(graphics, rightBound, bottomBound, actors[selectedIndex].anchor / 4, 0, selectedIndex);
                }

                bonusScore++;

                if (bonusScore > 7) {
                    bonusScore = 0;
                    selectedIndex = -1;
                }
            } else {
                bonusScore = 0;

                if ((actors[selectedIndex].enabled == false)) {
                    drawUnitSlot(graphics, rightBound, bottomBound, actors[selectedIndex].anchor / 4, actors[selectedIndex].tag / 4, selectedIndex);
                }
            }
        }
    }

    /**
     * Rolls for a pickup where something was hit. There is a 25% chance, and a free effect slot is
     * needed. Types 6, 8 and 10 give their own item 70% of the time, a life item 15% of the time,
     * and otherwise a health-weighted item. Other types give a life item 40% of the time and a
     * health-weighted item 40% of the time. A life item needs lives above 0 and uses one of them.
     */
    public final void spawnHit(byte type, int x, int y) {
        int i4;
        int rand = ResourceLoader.nextPositiveInt() % 100;
        if (rand < 25) {
            if ((i4 = findFreeProjectile()) == -1) {
                return;
            }

            if ((type == 6) || (type == 8) || (type == 10)) {
                rand = ResourceLoader.nextPositiveInt() % 100;

                if (rand < 70) {
                    int i6 = 0;

                    if (type == 6) {
                        i6 = 7;
                    } else if (type == 8) {
                        i6 = 5;
                    } else if (type == 10) {
                        i6 = 6;
                    }

                    effects[i4].start((byte) i6, x, y, true);
                    return;
                }

                if (rand < 85) {
                    if (lives > 0) {
                        effects[i4].start((byte) 3, x, y, true);
                        lives--;
                        return;
                    }
                } else if (rand < 100) {
                    int i8 = ResourceLoader.nextPositiveInt() % 100;
                    // Scaling by health makes low numbers, and so item 2, more likely when health
                    // is low. At half health, a roll of 60 becomes 30 and gives item 1. Results of
                    // 75 or more give nothing. hero.maxHealth must not be zero.
                    int therand = (i8 * hero.health) / hero.maxHealth;

                    if (therand < 15) {
                        effects[i4].start((byte) 2, x, y, true);
                        return;
                    } else if (therand < 40) {
                        effects[i4].start((byte) 1, x, y, true);
                        return;
                    } else if (therand < 75) {
                        effects[i4].start((byte) 0, x, y, true);
                        return;
                    }
                }

            } else {
                int i7 = ResourceLoader.nextPositiveInt() % 10;

                if (i7 < 4) {
                    if (lives > 0) {
                        effects[i4].start((byte) 3, x, y, true);
                        lives--;
                        return;
                    }
                } else if (i7 < 8) {
                    int i9 = ResourceLoader.nextPositiveInt() % 100;
                    int i10 = (i9 * hero.health) / hero.maxHealth;

                    if (i10 < 15) {
                        effects[i4].start((byte) 2, x, y, true);
                        return;
                    } else if (i10 < 40) {
                        effects[i4].start((byte) 1, x, y, true);
                        return;
                    } else if (i10 < 75) {
                        effects[i4].start((byte) 0, x, y, true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Takes a free effect slot, not a bullet slot, and returns null if all 20 are busy. Types 11
     * and 12 start animation 4 with a false flag and clear ready. Types 8 and 10 start it with a
     * true flag. Any other type gets the slot back without start being called.
     */
    public final FrameAnimator spawnProjectile(byte type, int x, int y) {
        int i4;

        if ((i4 = findFreeProjectile()) == -1) {
            return null;
        }

        if (((type == 11) || (type == 12))) {
            effects[i4].start((byte) 4, x, y, false);
            effects[i4].ready = false;
        } else if ((type == 10) || (type == 8)) {
            effects[i4].start((byte) 4, x, y, true);
        }

        return effects[i4];
    }

    /**
     * Returns the first effect whose done flag is set, or -1. It reads every slot with no null
     * check, so all 20 effects must exist before this is called.
     */
    private int findFreeProjectile() {
        int index = -1;

        for (int i = 0; i < effects.length; i++) {
            if (effects[i].done) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Each call adds one to the count that the mode 3 HUD subtracts from 30.
     */
    public final void tick() {
        budget++;
    }

    /**
     * Only works in modes 1 and 4, and only checks live bullets in state 14 or 15. It stops at the
     * first bullet whose shiftBox reports a hit.
     */
    public final boolean tryTrigger(Creature creature, byte type) {
        if ((mode != 1) && (mode != 4)) {
            return false;
        }

        int count = 0;

        for (int i1 = 0; i1 < bullets.length; i1++) {
            boolean hit;

            if ((bullets[i1] != null) && (bullets[i1].done == false)) {
                if ((bullets[i1].state != 14) && (bullets[i1].state != 15)) {
                    continue;
                }

                if ((hit = bullets[i1].shiftBox(creature, type))) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void setPendingState(byte pendingState) {
        this.pendingState2 = pendingState;

        if (pendingState == 3) {
            killCount = 4;
        }
    }

    // steps the vertical sway offset applied when drawing the layers
    private void swayStep(int step) {
        // Step 1 grows the swing 0, 1, -2, 2, -3, 3, -4, then bounces between 4 and -4. Step 2
        // mirrors the offset. Step 3 shrinks it 4, -3, 3, -2, 2, -1, 1, 0, and on reaching 0 it
        // clears the pending state.
        switch (step) {
            case 1:
                if (killCount == 0) {
                    killCount = 1;
                } else if (Math.abs(killCount) < 4) {
                    if (killCount < 0) {
                        killCount = -killCount;
                    } else if (killCount > 0) {
                        killCount = -(killCount + 1);
                    } else {
                        killCount = -(killCount - 1);
                    }
                } else {
                    if (Math.abs(killCount) == 4) {
                        killCount = -killCount;
                    }
                }

                break;

            case 2:
                killCount = -killCount;
                break;

            case 3:
                if (killCount < 0) {
                    killCount = -killCount;
                } else {
                    if (killCount > 0) {
                        killCount = -(killCount - 1);
                    } else {
                        killCount = -(killCount + 1);
                    }
                }

                if (killCount == 0) {
                    setPendingState((byte) 0);
                }

                break;
        }
    }

    /**
     * Paints the sparse entries whose column lies between minX and maxX inclusive, at column * 16
     * + offsetX and row * 16 + baseY. For example, column 12 with offsetX -160 lands at x 32.
     */
    public final void drawLayer(Graphics graphics, short[][] layer, int minX, int maxX, int offsetX, int baseY, int clipX, int i5,
            boolean flag) {
        if (layer == null) {
            return;
        }

        for (int i4 = 0; i4 < layer.length; i4++) {
            if ((layer[i4][1] > minX - 1) && (layer[i4][1] < maxX + 1)) {
                drawTile(graphics, (layer[i4][1] << 4) + offsetX, (layer[i4][0] << 4) + baseY, 16, 16, layer[i4][2], clipX, i5, flag);
            }
        }
    }

    public final void drawRowStrip(Graphics graphics, short[][] layer, short[] range, int firstCol, int lastCol, int offsetX,
            int baseY, int clipX, int clipY, boolean flip) {
        if (layer == null) {
            return;
        }

        // range[2] and range[3] hold the layer's first and last columns. The requested span is
        // clamped to them, and end is exclusive. With range columns 5 to 40 and a request of 3 to
        // 15, tiles 5 to 15 are drawn.
        int end = (lastCol <= range[3]) ? lastCol + 1 : (int) range[3] + 1;
        int start = (firstCol >= range[2]) ? firstCol : (int) range[2];

        for (int row = 0; row < layer.length; row++) {
            int y = ((row + range[0]) << 4) + baseY;

            for (int col = start; col < end; col++) {
                // Drawing starts at x 0 with the first clamped column, which fills a buffer whose
                // left edge is that column. range[0] shifts the rows down.
                drawTile(graphics, col - start << 4, y, 16, 16, layer[row][col - range[2]], clipX, clipY, flip);
            }
        }
    }

    // band of columns; scroller
    public final void drawColumnStrip(Graphics graphics, short[][] layer, short[] range, int originCol, int firstCol, int lastCol, int baseY, int offsetY,
            int clipX, int clipY, boolean flip) {
        if (layer == null) {
            return;
        }

        int end = (lastCol <= range[3]) ? lastCol + 1 : (int) range[3] + 1;
        int start = (firstCol >= range[2]) ? firstCol : (int) range[2];

        for (int row = 0; row < layer.length; row++) {
            int y = ((row + range[0]) << 4) + offsetY;

            for (int col = start; col < end; col++) {
                // Unlike drawRowStrip, x is measured from originCol. The newly exposed columns
                // therefore land where they belong in a buffer whose left edge is originCol.
                drawTile(graphics, col - originCol << 4, y, 16, 16, layer[row][col - range[2]], clipX, clipY, flip);
            }
        }
    }

    /* stage render; clip-based scroller */
    public final void drawScene(Graphics graphics, int sceneIndex, int sceneVariant, int scrollX) {
        // The camera tile column is scrollX / 16, and the back layer's column is that value
        // shifted down by layerIndex more bits. cursorX2 and cursorY2 are the last visible columns
        // plus one. For example, scrollX 320 gives columns 20 and 5, and ends 32 and 17.
        cameraX = scrollX >> 4;
        cameraY = cameraX >> layerIndex;
        cursorX2 = ((scrollX + 176) >> 4) + 1;
        cursorY2 = (((scrollX >> layerIndex) + 176) >> 4) + 1;

        if (hoverIndex == -1) {
            hoverIndex = cameraX;
        }
        if (hoverSubIndex == -1) {
            hoverSubIndex = cameraY;
        }

        int spriteBank = sceneIndex;
        int tileBank = sceneIndex;

        if ((sceneIndex == 0) && (sceneVariant == 3)) {
            // Scene 0, variant 3 takes its back tiles from bank 5, while its sprites stay in bank
            // 0.
            tileBank = 5;
        }

        // A full rebuild paints buffer 0 and copies it into buffer 1, so that both images are
        // valid before later frames switch between them.
        if ((needsRedraw)) {
            needsRedraw = false;
            hoverIndex = cameraX;
            hoverSubIndex = cameraY;

            drawRowStrip(backGraphics[0], activeLayer, hitBoxTable[tileBank][0], cameraY, cursorY2, 0, -bgSpeedX[sceneIndex], bgWidth, bgHeight, true);
            backGraphics[1].setClip(0, 0, bgWidth, bgHeight);
            backGraphics[1].drawImage(backBuffers[0], 0, 0, 20);

            drawRowStrip(fgGraphics[0], spawnLayer, hitBoxTable[spriteBank][1], cameraX, cursorX2, 0, -bgSpeedY[sceneIndex], buffer2Width, buffer2Height, true);
            fgGraphics[1].setClip(0, 0, buffer2Width, buffer2Height);
            fgGraphics[1].drawImage(fgFrames[1], 0, 0, 20);
        } else {
            int dx = Math.abs(cameraX - hoverIndex);
            int dy = Math.abs(cameraY - hoverSubIndex);

            if (cameraX != hoverIndex) {
                // Moving by whole columns switches buffers. The old image is copied across,
                // shifted by dx tiles, and only the dx columns now showing on the leading edge are
                // painted. Moving right by 1 shifts by -16 pixels and paints column cursorX2 - 1.
                drawY = (drawY == 0) ? 1 : 0;

                fgGraphics[drawY].setClip(0, 0, buffer2Width, buffer2Height);

                if (cameraX > hoverIndex) {
                    fgGraphics[drawY].drawImage(fgFrames[1 - drawY], -(dx << 4), 0, 20);
                    drawColumnStrip(fgGraphics[drawY], spawnLayer, hitBoxTable[spriteBank][1], cameraX, cursorX2 - dx, cursorX2, 0, -bgSpeedY[sceneIndex], buffer2Width, buffer2Height, true);
                } else if (cameraX < hoverIndex) {
                    fgGraphics[drawY].drawImage(fgFrames[1 - drawY], dx << 4, 0, 20);
                    drawColumnStrip(fgGraphics[drawY], spawnLayer, hitBoxTable[spriteBank][1], cameraX, cameraX, cameraX + dx, 0, -bgSpeedY[sceneIndex], buffer2Width, buffer2Height, true);
                }

                hoverIndex = cameraX;
            }

            if (cameraY != hoverSubIndex) {
                bgIndex = (bgIndex == 0) ? 1 : 0;
                backGraphics[bgIndex].setClip(0, 0, bgWidth, bgHeight);

                if (cameraY > hoverSubIndex) {
                    backGraphics[bgIndex].drawImage(backBuffers[1 - bgIndex], -(dy << 4), 0, 20);
                    drawColumnStrip(backGraphics[bgIndex], activeLayer, hitBoxTable[tileBank][0], cameraY, cursorY2 - dy, cursorY2, 0, -bgSpeedX[sceneIndex], bgWidth, bgHeight, true);
                } else if (cameraY < hoverSubIndex) {
                    backGraphics[bgIndex].drawImage(backBuffers[1 - bgIndex], dy << 4, 0, 20);
                    drawColumnStrip(backGraphics[bgIndex], activeLayer, hitBoxTable[tileBank][0], cameraY, cameraY, cameraY + dy, 0, -bgSpeedX[sceneIndex], bgWidth, bgHeight, true);
                }

                hoverSubIndex = cameraY;
            }
        }

        if ((sceneIndex == 4) && (sceneVariant == 3)) {
            drawLayer(graphics, foreLayer, cameraX, cursorX2, -scrollX, killCount, 176, 208, false);
        } else {
            graphics.setClip(0, 0, 176, 220);
            // The remainder below 16 pixels is applied here. For example, a back scroll of 83 with
            // cameraY 5 draws the buffer at x -3.
            graphics.drawImage(backBuffers[bgIndex], (cameraY << 4) - (scrollX >> layerIndex), 0, 20);
        }

        graphics.setClip(0, 0, 176, 220);
        // killCount is added to the Y, so the sway moves the foreground and collisionLayer2
        // together.
        graphics.drawImage(fgFrames[drawY], (cameraX << 4) - scrollX, hitboxHeights[sceneIndex] + killCount, 20);
        drawLayer(graphics, collisionLayer2, cameraX, cursorX2, -scrollX, -animOffsets[sceneIndex] + killCount, 176, 208, false);

        if (sceneIndex == 1) {
            drawSigns(graphics, scrollX);
        } else if (sceneIndex == 2) {
            paintHills(graphics, scrollX);
        } else if (sceneIndex == 3) {
            paintBushes(graphics, scrollX);
        } else if (sceneIndex == 4) {
            drawMarkers(graphics, scrollX);
        }
    }

    private String[] labels;

    private int labelX = 0;
    private int slideX = 0;
    private int labelY = 0;

    private int hitCount = 0;
    private int panelHeight = 0;
    private String[] optionLabels;

    private int attackState;
    private int bossPhase2;
    private boolean isConfirm;
    /**
     * Where drawHud places the selected unit's slot.
     */
    private int rightBound = 136;
    private int bottomBound = 199;
    /**
     * Counts the frames of the selected-unit flash, 0 to 7.
     */
    private int bonusScore = 0;

    // loading progress bar
    public int loadStep;

    private int backX;
    private int backY;

    private int cursorX;
    private int cursorY;

    // menu/selection state
    private int pendingState;
    /**
     * The popup is centred horizontally on menuX, and its first option row is at menuY.
     */
    private int menuX;
    private int menuY;

    /**
     * Scroll state for drawScene. The hover pair holds the tile columns the buffers were last
     * painted for, so drawScene can tell how far the view has moved.
     */
    private int cameraX;
    private int cameraY;
    private int cursorX2;
    private int cursorY2;
    private int hoverIndex;
    private int hoverSubIndex;

    /**
     * Stock of life pickups. spawnHit uses one for each life item it creates and stops giving them
     * at 0.
     */
    private byte lives;
}
