/*
 * Paints the game's scripted scenes: cut-scenes with black letterbox bars and caption lines, an
 * in-game dialogue box with a translucent band, speaker portrait and name, the hero's status panel
 * and bars, a level-up effect and a save prompt. drawScene chooses what to paint from the pair of
 * flags in DialogueData.dialogueFlags[count], then from phase. Several branches advance phase, or
 * count, while painting, so each repaint moves the scene forward. Fields such as cursorX/cursorY,
 * labels, centerX, mode and selectedIndex2 are shared state that must hold valid values before the
 * phase that reads them is drawn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    /**
     * Supplies width and height for every full-screen clip and bottom-anchored position, so it
     * must be set before any draw method runs.
     */
    public GameScreen canvas;
    /**
     * The value 5 hides the corner icon and stops drawBar from running the level-up sequence.
     */
    public byte state = 1;
    public int blinkCounter = 0;
    /**
     * Row index into colorPalette (0 to 4); it also shifts the source offsets of the slot sprites
     * and selects the portrait frame and label in drawPlayerPanel.
     */
    public byte mode = 0;
    private Image playerHeadImage;
    private Image cursorImage;
    private Image blinkImage;
    private Image fontImage;
    public int scrollX = 0;
    private short[][] caseLayer;
    private int count = 0;
    private short[][] collisionMap;
    public Actor[] actors = new Actor[8];
    public BattleActor hero;
    private int[][] actorTimers;
    /**
     * Printed after " X " in the hero panel label.
     */
    private byte currentMode = Game.defaultMode;
    // ARGB fill colour and RGB border colour of the dialogue box, per mode
    private final int[][] colorPalette = {{0xb2910404, 0xffde930b}, {0xb23481cf, 0xffc6b034}, {0xb23481cf, 0xffc6b034},
            {0xb2910404, 0xffde930b}, {0xb23481cf, 0xffc6b034}};
    /**
     * Width of each letterbox bar; cursorY is their height, and drawSavePrompt grows cursorY by 10
     * per call.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Top y of the first cut-scene caption line; each later line sits fontHeight + 3 pixels lower.
     */
    private int groundLine = 208;
    private int labelX = 0;
    /**
     * Step within the current scene; drawScene and drawSavePrompt advance it themselves, and phase
     * 14 of the first branch resets it to 0.
     */
    private int phase = 0;
    /**
     * attackState and bossPhase2 are passed as the x and bottom y of the hero panel.
     */
    private int attackState;
    private int bossPhase2;
    /**
     * barLeft and barY anchor the sprite slots drawn in phases 3 to 11.
     */
    private int barLeft = 0;
    private int barY = 0;
    /**
     * Negative multiples of 45 used as horizontal offsets into cursorImage; with a 45-pixel-wide
     * clip, index k shows the frame at image x 45k, e.g. index 2 draws at 121 - 90 = 31, so image
     * columns 90 to 134 fill the clip at 121 to 165.
     */
    private final int[] angleTable = {0, -45, -90, -135, -180, -225, -270};
    /**
     * Y of the first dialogue text line; phase 2 resets it to 146, and the arrow test compares it
     * with 146 - lines * fontHeight.
     */
    private int centerX = 146;
    /**
     * One horizontal line per pixel row of the 70-pixel band starting at y 142; [0] is the right
     * end x and [1] the y.
     */
    private int[][] gridLines = new int[70][2];
    /**
     * The two border lines of the band, at y 143 and 142 + 70 - 2 = 210.
     */
    private int[][] borderLines = new int[2][2];
    /**
     * Frame counter for the level-up sequence; it is shared by both stages of that sequence and
     * reset between them.
     */
    private int animTick = 0;
    private int flashCounter = 0;
    /**
     * While true, drawBar skips the bar outline, which makes the frame blink.
     */
    private boolean blinkOff = false;
    /**
     * 0 while the level-up bars are filling and 1 during the blink stage that follows.
     */
    private int spawnCount = 0;
    private boolean wipeActive;
    private String[] labels;
    private int scrollDelta;
    /**
     * Speaker index into angleTable and speakerNames: 0 and 1 put the portrait on the left, 6
     * shows no portrait and centres the text, and other values put it on the right.
     */
    private int selectedIndex2;

    /**
     * Draws units first and the scene layer over them, then the icon, then the wipe; later draws
     * cover earlier ones, so this order sets what stays visible.
     */
    private void drawScene(Graphics g) {
        buildDrawQueue();
        drawUnits(g);
        // count selects the flag row and must stay inside dialogueFlags; the first flag picks the
        // cut-scene branch, and the second picks between caption and dialogue-box layouts.
        if (DialogueData.dialogueFlags[count][0]) {
            if (DialogueData.dialogueFlags[count][1]) {
                if (phase == 0) {
                    g.setClip(0, 0, canvas.width, canvas.height);
                    g.setColor(0x302929);
                    g.fillRect(0, 0, canvas.width, canvas.height);
                    drawLetterbox(g, cursorX, cursorY);
                    // The shift binds after the subtraction, so for a 208-pixel-tall canvas the
                    // band is (208 - 80) >> 1 = 64, covering y 64 to 143.
                    g.setClip(0, canvas.height - 80 >> 1, canvas.width, 80);
                    int c = 0;
                    for (int i = 0; i < labels.length; i++) {
                        g.setColor(0xefd561);
                        // Both ternary arms give -72, so every line starts at labelX - 80; with
                        // fontHeight 12 the lines sit at groundLine, +15, +30, and only those
                        // inside the band show.
                        g.drawString(labels[i], labelX + (i == 0 ? -72 : -72) - 8, groundLine + (GameScreen.fontHeight + 3) * i, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, canvas.width, canvas.height);
                    g.setColor(0xefd561);
                    drawOutlinedText(g, "按#键跳过", canvas.width >> 1, canvas.height - 5, 0xfce476, 0, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (phase == 1) {
                    drawLetterbox(g, cursorX, cursorY);
                } else if (phase == 2) {
                    drawLetterbox(g, cursorX, cursorY);
                } else if (phase == 3) {
                    // The hero is painted before the letterbox so the bars cover it.
                    hero.paint(g);
                    drawLetterbox(g, cursorX, cursorY);
                    for (int slot = 0; slot < 3; slot++) {
                        // Each 20x20 window shows a different part of fontImage by shifting the
                        // image left: slot 0 shows image columns 0 to 19, slot 1 shows columns 20
                        // + mode * 20 onward (20 to 39 in mode 0), and slot 2, drawn at barLeft -
                        // 70 into a window at barLeft + 50, shows columns 120 to 139.
                        g.setClip(barLeft + 10 + slot * 20, barY - 20, 20, 20);
                        if (slot == 0)
                            g.drawImage(fontImage, barLeft + 10, barY, Graphics.LEFT | Graphics.BOTTOM);
                        else if (slot == 1)
                            g.drawImage(fontImage, (barLeft + 10) - ((mode + 1) * 20) + 20, barY, Graphics.LEFT | Graphics.BOTTOM);
                        else if (slot == 2)
                            g.drawImage(fontImage, (barLeft + 10) - 120 + 40, barY, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    for (int slot = 0; slot < 4; slot++) {
                        // The window is 80x20 at (width - barLeft - 80, height - barY), and the
                        // image is drawn 140 + mode * 80 further left, so mode 1 shows image
                        // columns 220 to 299.
                        g.setClip(canvas.width - barLeft - 80, canvas.height - barY, 80, 20);
                        g.drawImage(fontImage, canvas.width - barLeft - 80 - 140 - mode * 80, canvas.height - barY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (phase >= 4 && phase <= 10) {
                    drawLetterbox(g, cursorX, cursorY);

                    for (int slot = 0; slot < 3; slot++) {
                        g.setClip(barLeft + 10 + slot * 20, barY - 20, 20, 20);
                        if (slot == 0)
                            g.drawImage(fontImage, barLeft + 10, barY, Graphics.LEFT | Graphics.BOTTOM);
                        else if (slot == 1)
                            g.drawImage(fontImage, (barLeft + 10) - ((mode + 1) * 20) + 20, barY, Graphics.LEFT | Graphics.BOTTOM);
                        else if (slot == 2)
                            g.drawImage(fontImage, (barLeft + 10) - 120 + 40, barY, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    for (int slot = 0; slot < 4; slot++) {
                        g.setClip(canvas.width - barLeft - 80, canvas.height - barY, 80, 20);
                        g.drawImage(fontImage, canvas.width - barLeft - 80 - 140 - mode * 80, canvas.height - barY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (phase == 11) {
                    drawLetterbox(g, cursorX, cursorY);
                    for (int slot = 0; slot < 3; slot++) {
                        g.setClip(barLeft + 10 + slot * 20, barY - 20, 20, 20);
                        if (slot == 0)
                            g.drawImage(fontImage, barLeft + 10, barY, Graphics.LEFT | Graphics.BOTTOM);
                        else if (slot == 1)
                            g.drawImage(fontImage, (barLeft + 10) - ((mode + 1) * 20) + 20, barY, Graphics.LEFT | Graphics.BOTTOM);
                        else if (slot == 2)
                            g.drawImage(fontImage, (barLeft + 10) - 120 + 40, barY, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    for (int slot = 0; slot < 4; slot++) {
                        g.setClip(canvas.width - barLeft - 80, canvas.height - barY, 80, 20);
                        g.drawImage(fontImage, canvas.width - barLeft - 80 - 140 - mode * 80, canvas.height - barY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (phase == 12) {
                    drawLetterbox(g, cursorX, cursorY);
                } else if (phase == 13) {
                    // Bar lengths are a quarter of the hero's values, e.g. an anchor of 200 gives
                    // a 50-pixel frame.
                    drawPlayerPanel(g, attackState, bossPhase2, hero.anchor / 4, hero.tag / 4);
                } else if (phase == 14) {
                    drawPlayerPanel(g, attackState, bossPhase2, hero.anchor / 4, hero.tag / 4);

                    // Ends the scene from inside paint: the next frame reads the following
                    // dialogueFlags row, so row count + 1 must exist.
                    phase = 0;
                    ++count;
                    setState((byte) 0);
                    if (mode == 2) {
                    }
                }
            }
        } else if (!DialogueData.dialogueFlags[count][0]) {
            if (DialogueData.dialogueFlags[count][1]) {
                if (phase == 0) {
                    // The panel is drawn first so the letterbox bars lie over it.
                    drawPlayerPanel(g, attackState, bossPhase2, hero.anchor / 4, hero.tag / 4);
                    drawLetterbox(g, cursorX, cursorY);
                } else if (phase == 1) {
                    g.setClip(0, 0, canvas.width, canvas.height);
                    g.setColor(0x302929);
                    g.fillRect(0, 0, canvas.width, canvas.height);
                    drawLetterbox(g, cursorX, cursorY);
                } else if (phase == 2) {
                    g.setClip(0, 0, canvas.width, canvas.height);
                    g.setColor(0x302929);
                    g.fillRect(0, 0, canvas.width, canvas.height);
                    drawLetterbox(g, cursorX, cursorY);
                    g.setClip(0, canvas.height - 80 >> 1, canvas.width, 80);
                    int c = 0;
                    for (int i = 0; i < labels.length; i++) {
                        g.setColor(0xefd561);
                        g.drawString(labels[i], labelX + (i == 0 ? -72 : -72) - 8, groundLine + (GameScreen.fontHeight + 3) * i, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, canvas.width, canvas.height);
                    drawOutlinedText(g, "按#键跳过", canvas.width >> 1, canvas.height - 5, 0xfce476, 0, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else if (!DialogueData.dialogueFlags[count][1]) {
                // In-game dialogue: background and HUD are painted before the box so the
                // translucent band blends over them.
                paintBackground(g);
                drawHud(g);

                if (phase == 0) {
                    // Phase 0 resets all 70 row lines to zero length and sets the border rows,
                    // draws them once and moves to phase 1 in the same call.
                    for (int i = 0; i < gridLines.length; i++) {
                        gridLines[i][0] = 0;
                        gridLines[i][1] = i * 1 + 142;
                    }

                    for (int i = 0; i < borderLines.length; i++) {
                        borderLines[i][0] = 0;
                        if (i == 0) {
                            borderLines[i][1] = 143;
                        } else {
                            borderLines[i][1] = 142 + gridLines.length - 2;
                        }
                    }
                    // The clip is fixed at 176x70 from y 142 and does not follow the canvas size.
                    g.setClip(0, 142, 176, 70);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    // The alpha byte of this palette entry makes the band translucent, and the
                    // drawLine and fillRect calls that follow use this colour.
                    dg.setARGBColor(colorPalette[mode][0]);
                    for (int i = 0; i < gridLines.length; i++) {
                        g.drawLine(0, gridLines[i][1], gridLines[i][0], gridLines[i][1]);
                    }

                    // Graphics.setColor uses only the low 24 bits, so the border colour is drawn
                    // opaque.
                    g.setColor(colorPalette[mode][1]);
                    for (int i = 0; i < borderLines.length; i++) {
                        g.drawLine(0, borderLines[i][1], borderLines[i][0], borderLines[i][1]);
                    }

                    phase++;
                } else if (phase == 1) {
                    g.setClip(0, 142, 176, 70);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.setARGBColor(colorPalette[mode][0]);
                    for (int i = 0; i < gridLines.length; i++) {
                        g.drawLine(0, gridLines[i][1], gridLines[i][0], gridLines[i][1]);
                    }

                    g.setColor(colorPalette[mode][1]);
                    for (int i = 0; i < borderLines.length; i++) {
                        g.drawLine(0, borderLines[i][1], borderLines[i][0], borderLines[i][1]);
                    }
                } else if (phase == 2) {
                    // Phase 2 fills the whole band, draws the portrait and name once, then moves
                    // to phase 3 with centerX back at 146.
                    g.setClip(0, 142, 176, 70);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.setARGBColor(colorPalette[mode][0]);
                    g.fillRect(0, 142, 176, 70);

                    g.setColor(colorPalette[mode][1]);
                    for (int i = 0; i < borderLines.length; i++) {
                        g.drawLine(0, borderLines[i][1], borderLines[i][0], borderLines[i][1]);
                    }

                    if (selectedIndex2 != 0 && selectedIndex2 != 1) {
                        if (selectedIndex2 != 6) {
                            // speaker portrait on the right
                            g.setClip(121, canvas.height - 44 - 50, 45, 50);
                            g.drawImage(cursorImage, angleTable[selectedIndex2] + 121, canvas.height - 44, Graphics.LEFT | Graphics.BOTTOM);
                            // For speaker 3 the name is centred two character widths in from x 176
                            // (152 if a character is 12 pixels wide); other right-side speakers
                            // use 144.
                            int nameX = 176 - GameScreen.font.charWidth('是') * 2;
                            if (selectedIndex2 != 3) {
                                nameX = 144;
                            }
                            drawOutlinedText(g, DialogueData.speakerNames[selectedIndex2], nameX, canvas.height - 44 + 2, 0xfce476, 0, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        // speaker portrait on the left
                        g.setClip(5, canvas.height - 44 - 50, 45, 50);
                        g.drawImage(cursorImage, angleTable[selectedIndex2] + 5, canvas.height - 44, Graphics.LEFT | Graphics.BOTTOM);
                        drawOutlinedText(g, DialogueData.speakerNames[selectedIndex2], 28, canvas.height - 44 + 2, 0xfce476, 0, Graphics.TOP | Graphics.HCENTER);
                    }

                    phase++;
                    centerX = 146;
                } else if (phase == 3) {
                    // Phase 3 repaints the band, portrait, name and text on every frame, so moving
                    // centerX scrolls the text.
                    g.setClip(0, 142, 176, 70);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.setARGBColor(colorPalette[mode][0]);
                    g.fillRect(0, 142, 176, 70);

                    g.setColor(colorPalette[mode][1]);
                    for (int i = 0; i < borderLines.length; i++) {
                        g.drawLine(0, borderLines[i][1], borderLines[i][0], borderLines[i][1]);
                    }
                    if (selectedIndex2 != 0 && selectedIndex2 != 1) {
                        if (selectedIndex2 == 6) {
                            g.setColor(0xffffff);
                            // The 51-pixel clip over 17-pixel line spacing shows three lines at a
                            // time.
                            g.setClip(0, 146, canvas.width, 51);
                            for (int i = 0; i < labels.length; i++) {
                                g.drawString(labels[i], canvas.width >> 1, centerX + i * 17, Graphics.TOP | Graphics.HCENTER);
                            }
                            // "more text" arrow while the text is still scrolling
                            if (scrollDelta != 0 || centerX < 146 - labels.length * GameScreen.fontHeight) {
                                g.setClip(0, 0, canvas.width, canvas.height);
                                int arrowX = (canvas.width >> 1) - 9;
                                int arrowY = canvas.height - 44 + 7 + 18;
                                // blinkCounter parity moves the arrow down 3 pixels on odd counts,
                                // so it bobs.
                                if (blinkCounter % 2 == 0) {
                                    drawArrow(g, arrowX, arrowY, 0xff00);
                                } else {
                                    drawArrow(g, arrowX, arrowY + 3, 0xff00);
                                }
                            }
                        } else {
                            g.setClip(121, canvas.height - 44 - 50, 45, 50);
                            g.drawImage(cursorImage, angleTable[selectedIndex2] + 121, canvas.height - 44, Graphics.LEFT | Graphics.BOTTOM);
                            int nameX = 176 - GameScreen.font.charWidth('是') * 2;
                            if (selectedIndex2 != 3) {
                                nameX = 144;
                            }
                            drawOutlinedText(g, DialogueData.speakerNames[selectedIndex2], nameX, canvas.height - 44 + 2, 0xfce476, 0, Graphics.TOP | Graphics.HCENTER);

                            g.setColor(0xffffff);
                            // With the portrait on the right, the text runs in a 100-pixel column
                            // from x 5.
                            g.setClip(5, 146, 100, 51);
                            for (int i = 0; i < labels.length; i++) {
                                g.drawString(labels[i], 5, centerX + i * 17, Graphics.LEFT | Graphics.TOP);
                            }
                            if (scrollDelta != 0 || centerX < 146 - labels.length * GameScreen.fontHeight) {
                                g.setClip(0, 0, canvas.width, canvas.height);
                                int arrowY = canvas.height - 44 + 7 + 18;
                                if (blinkCounter % 2 == 0) {
                                    drawArrow(g, 46, arrowY, 0xff00);
                                } else {
                                    drawArrow(g, 46, arrowY + 3, 0xff00);
                                }
                            }
                        }
                    } else {
                        g.setClip(5, canvas.height - 44 - 50, 45, 50);
                        g.drawImage(cursorImage, angleTable[selectedIndex2] + 5, canvas.height - 44, Graphics.LEFT | Graphics.BOTTOM);
                        drawOutlinedText(g, DialogueData.speakerNames[selectedIndex2], 28, canvas.height - 44 + 2, 0xfce476, 0, Graphics.TOP | Graphics.HCENTER);

                        g.setColor(0xffffff);
                        // With the portrait on the left, the text column starts at x 90.
                        g.setClip(90, 146, 100, 51);
                        for (int i = 0; i < labels.length; i++) {
                            g.drawString(labels[i], 90, centerX + i * 17, Graphics.LEFT | Graphics.TOP);
                        }
                        if (scrollDelta != 0 || centerX < 146 - labels.length * GameScreen.fontHeight) {
                            g.setClip(0, 0, canvas.width, canvas.height);
                            int arrowY = canvas.height - 44 + 7 + 18;
                            if (blinkCounter % 2 == 0) {
                                drawArrow(g, 131, arrowY, 0xff00);
                            } else {
                                drawArrow(g, 131, arrowY + 3, 0xff00);
                            }
                        }
                    }
                }
                g.setClip(0, 0, canvas.width, canvas.height);
                g.setColor(0xfce476);
                // The skip prompt sits at y 122, just above the band that starts at 142.
                drawOutlinedText(g, "按#键跳过", canvas.width >> 1, 122, 0xfce476, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawIcon(g, 4, canvas.height - 9);
        if (wipeActive) {
            drawWipe(g);
        }
    }

    // downward-pointing triangle, 10 pixels wide and 5 high
    private void drawArrow(Graphics g, int x, int y, int color) {
        // Row i runs from x + i to x + 9 - i, so the rows are 10, 8, 6, 4 and 2 pixels wide.
        g.setClip(0, 0, canvas.width, canvas.height);
        g.setColor(color);
        for (int i = 0; i < 5; i++) {
            g.drawLine(x + i, y + i, x + 9 - i, y + i);
        }
    }

    /**
     * Copies the 13x9 region at (134, 55) of uiImage to (sx, sy); it draws nothing in state 5 or
     * while uiImage is null.
     */
    private void drawIcon(Graphics g, int sx, int sy) {
        if (state == 5) {
            return;
        }
        if (canvas.uiImage != null) {
            ResourceLoader.drawTransformed(g, canvas.uiImage, 134, 55, 13, 9, sx, sy, ResourceLoader.transformNone);
        }
    }

    /**
     * Fills the rectangle x..x+w, y..y+h with an ARGB colour through a four-point polygon, with
     * vertices ordered top-left, bottom-left, bottom-right, top-right; the clip is left set to
     * that rectangle.
     */
    private void fillQuad(Graphics g, int x, int y, int w, int h, int paramColor) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(x, y, w, h);
        int xPoints[] = {
            x,
            x,
            x + w,
            x + w
        };
        int yPoints[] = {
            y,
            y + h,
            y + h,
            y
        };
        dg.fillPolygon(xPoints, 0, yPoints, 0, 4, paramColor);
    }

    // black bars at the top and bottom of the screen
    private void drawLetterbox(Graphics g, int cursorX_cutOff, int cursorY_xDirection) {
        // Bars are cursorX wide and cursorY tall, e.g. 30 on a 208-pixel-tall screen covers rows 0
        // to 29 and 178 to 207; the clip is left on the bottom bar, so callers reset it before
        // drawing elsewhere.
        g.setColor(0x000000);
        g.setClip(0, 0, cursorX_cutOff, cursorY_xDirection);
        g.fillRect(0, 0, cursorX_cutOff, cursorY_xDirection);
        g.setClip(0, canvas.height - cursorY_xDirection, cursorX_cutOff, cursorY_xDirection);
        g.fillRect(0, canvas.height - cursorY_xDirection, cursorX_cutOff, cursorY_xDirection);
    }

    private void drawPlayerPanel(Graphics g, int x, int y, int maxWidth, int currentWidth) {
        // The portrait clip is 35x30 with y as its bottom; modes 1, 2 and 4 shift the image 35
        // pixels left to show its second frame.
        g.setClip(x, y - 30, 35, 30);
        if (mode != 0 && mode != 3) {
            g.drawImage(playerHeadImage, x - 35, y, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            g.drawImage(playerHeadImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
        }
        // The bar starts at x + 33, y - 12, and passing true lets it flash when the hero's tag is
        // low.
        drawBar(g, x + 35 - 2, y - 3 - 9, maxWidth, currentWidth, true);

        int g1 = 0;
        if (mode != 0 && mode != 3) {
            // Both labels are baselined at y - 14, just above the bar, and start 5 pixels to the
            // right of the portrait.
            drawOutlinedText(g, "杰克 X " + currentMode, x + 35 + 5, y - 3 - 9 - 5 + 3, 0xfce476, 0, Graphics.BASELINE | Graphics.LEFT);
            return;
        }
        drawOutlinedText(g, "蒙毅 X " + currentMode, x + 35 + 5, y - 3 - 9 - 5 + 3, 0xfce476, 0, Graphics.BASELINE | Graphics.LEFT);
    }

    private void drawUnitSlot(Graphics g, int x, int y, int barLength, int currentBars, int slot) {
        // Only slot 1 shows a portrait: unsetSlot 11 to 13 shows the frame at image x 70, 14 shows
        // 105, and any other value shows none.
        if (slot == 1) {
            g.setClip(x, y - 30, 35, 30);
            if (actors[1].unsetSlot != 11 && actors[1].unsetSlot != 12 && actors[1].unsetSlot != 13) {
                if (actors[1].unsetSlot == 14) {
                    g.drawImage(playerHeadImage, x - 105, y, Graphics.LEFT | Graphics.BOTTOM);
                }
            } else {
                g.drawImage(playerHeadImage, x - 70, y, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        // The bar extends left from x, so slots line up by their right edge.
        drawBar(g, x - barLength - 2, y - 3 - 9, barLength, currentBars, false);
        // The name is centred at x - barLength / 2, e.g. x 170 with a 40-pixel bar gives a bar
        // from 128 and a name at 150.
        drawOutlinedText(g, DialogueData.unitNames[actors[slot].unsetSlot],
                x - barLength - 2 + barLength / 2 + 2,
                y - 3 - 9 - 5, 0xfce476, 0, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void drawBar(Graphics g, int x, int y, int maxWidth, int currentWidth, boolean bOrder) {
        g.setClip(0, 0, canvas.width, canvas.height);
        final int borderColor1 = 0x494949;
        final int borderColor2 = 0xffffff;

        // The level-up sequence advances once per drawBar call, not once per frame, so its speed
        // depends on how many bars are drawn per frame.
        if (BattleActor.levelUp && state != 5) {
            if (spawnCount == 0) {
                String sc = "升级";
                int c = 0xffffff;
                int as = 0;
                // The text is placed in screen coordinates 70 pixels above actors[0], by
                // subtracting scrollX from its world x.
                int a = actors[0].x - scrollX;
                int a5 = actors[0].y - 70;
                drawOutlinedText(g, sc, a, a5, c, 0, Graphics.BASELINE | Graphics.HCENTER);

                int a0 = a;
                int a1 = a5 - GameScreen.fontHeight;
                // The blink sprite, rotated 90 degrees, is drawn on every third call.
                if (animTick % 3 == 0) {
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.drawImage(blinkImage, a0, a1, Graphics.BOTTOM | Graphics.HCENTER, ResourceLoader.transform90);
                }
                animTick++;
                // raise the hero's bars step by step up to the new level's value
                int tag = actors[0].tag;
                int temp = BattleActor.levelThresholds[BattleActor.stage2][1];
                int shiftAnchor;
                if ((shiftAnchor = actors[0].anchor) < temp) {
                    hero.anchor += 5;
                } else if (shiftAnchor > temp) {
                    hero.anchor = temp;
                } else if (shiftAnchor == temp) {
                    if (tag < temp) {
                        hero.tag += 5;
                    } else if (tag > temp) {
                        hero.tag = temp;
                    } else {
                        animTick = 0;
                        spawnCount = 1;
                    }
                }
            } else {
                // Blink stage: the outline is hidden on calls where animTick is a multiple of 3,
                // and after 11 calls levelUp is cleared and the bar shows normally again.
                if (animTick % 3 == 0) {
                    blinkOff = true;
                } else {
                    blinkOff = false;
                }
                if (animTick < 10) {
                    animTick++;
                } else {
                    spawnCount = 0;
                    animTick = 0;
                    BattleActor.levelUp = false;
                    blinkOff = false;
                }
            }
        }
        // The outline is a 9-pixel-tall frame: dark and white left edges, white top and bottom
        // inner lines, a dark shadow at y + 8 and a right cap.
        if (!blinkOff) {
            g.setColor(borderColor1);
            g.drawLine(x, y + 1, x, y + 6);
            g.setColor(borderColor2);
            g.drawLine(x + 1, y + 1, x + 1, y + 6);
            g.setColor(0xffffff);
            g.drawLine(x + 2, y, x + 2 + maxWidth - 1, y);
            g.drawLine(x + 2, y + 7, x + 2 + maxWidth - 1, y + 7);
            g.setColor(borderColor1);
            g.drawLine(x + 2, y + 8, x + 2 + maxWidth - 1, y + 8);
            g.setColor(borderColor1);
            g.drawLine(x + 2 + maxWidth, y, x + 2 + maxWidth, y + 7);
            g.drawLine(x + 2 + 1 + maxWidth, y + 1, x + 2 + 1 + maxWidth, y + 6);
            g.setColor(0xffffff);
            g.drawLine(x + 2 + maxWidth, y + 1, x + 2 + maxWidth, y + 6);
        }

        // Nothing fills at zero or negative width.
        if (currentWidth > 0) {
            g.setColor(0xfce476);
            g.drawLine(x + 2, y + 1, x + 2 + currentWidth - 1, y + 1);
            // the hero's bar flashes when low
            if (bOrder && hero.tag <= 40) {
                if (flashCounter < 1000) {
                    flashCounter++;
                    if (flashCounter % 3 == 0) {
                        g.setColor(0xffc700);
                    } else {
                        g.setColor(0xc80000);
                    }
                } else {
                    flashCounter = 0;
                }
            } else {
                g.setColor(0xffc700);
            }
            // The body covers rows y + 2 to y + 5, between the highlight at y + 1 and the darker
            // line at y + 6.
            g.fillRect(x + 2, y + 2, currentWidth, 4);
            g.setColor(0x917204);
            g.drawLine(x + 2, y + 6, x + 2 + currentWidth - 1, y + 6);
        }
    }

    /**
     * outlineColor draws the eight 1-pixel-offset copies, fillColor1 the centre copy, and
     * fillColor2 is the anchor flags for all nine drawString calls.
     */
    public final void drawOutlinedText(Graphics g, String txt, int x, int y, int outlineColor, int fillColor1, int fillColor2) {
        g.setClip(0, 0, canvas.width, canvas.height);
        g.setColor(outlineColor);
        g.drawString(txt, x - 1, y - 1, fillColor2);
        g.drawString(txt, x + 0, y - 1, fillColor2);
        g.drawString(txt, x + 1, y - 1, fillColor2);
        g.drawString(txt, x - 1, y + 0, fillColor2);
        g.drawString(txt, x + 1, y + 0, fillColor2);
        g.drawString(txt, x - 1, y + 1, fillColor2);
        g.drawString(txt, x + 0, y + 1, fillColor2);
        g.drawString(txt, x + 1, y + 1, fillColor2);
        g.setColor(fillColor1);
        g.drawString(txt, x, y, fillColor2);
    }

    private void drawSavePrompt(Graphics g) {
        // Phase 0 draws the bars and then grows them 10 pixels per call; on a 208-pixel-tall
        // screen, starting from 0, the eleventh call reaches 110 and moves to phase 1.
        if (phase == 0) {
            drawLetterbox(g, cursorX, cursorY);
            cursorY += 10;
            if (cursorY >= canvas.height / 2) {
                phase++;
                return;
            }
        } else if (phase == 1) {
            // Phase 1 clears the screen to black and shows the question centred, with the two
            // answers in the bottom-left and bottom-right corners.
            g.setClip(0, 0, canvas.width, canvas.height);
            g.setColor(0);
            g.fillRect(0, 0, canvas.width, canvas.height);
            g.setColor(0xffffff);
            drawOutlinedText(g, "是否保存进度？", canvas.width >> 1, canvas.height >> 1, 0x664f18, 0xffc000, Graphics.BASELINE | Graphics.HCENTER);
            drawOutlinedText(g, "是", 2, canvas.height - 2, 0x664f18, 0xffc000, Graphics.BOTTOM | Graphics.LEFT);
            drawOutlinedText(g, "否", canvas.width - 2, canvas.height - 2, 0x664f18, 0xffc000, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
