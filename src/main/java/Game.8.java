/*
 * Keeps the state of one game session and draws its overlay pieces on a MIDP canvas. setState
 * prepares positions, phase counters and wrapped text lines for the state being entered, and reset
 * returns every field to its starting value before it enters state 6. The drawing helpers all go
 * through drawClipped, which copies one rectangle of a sprite sheet by clipping the whole image to
 * that rectangle. Markers live in slotData, which addMarker fills, drawMarkers reads and
 * clearMarkers empties. The hint overlay and the counter keep their blink and timeout counts
 * across frames in moveTimer, pageIndex and pageCount.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
	public GameCanvas canvas;

	/**
	 * Starts at 1, but reset sets it to 1 and then calls setState with 6, so after a reset the
	 * value is 6.
	 */
	public byte state = 1;

	private boolean active = false;
	public int blinkCounter = 0;
	public byte mode = 0;
	public byte subMode = 0;
	/**
	 * Upper bound for marker y in addMarker; markers are clamped to between baseY + 8 and
	 * bottomEdge - 8.
	 */
	public static int baseY = 112;
	public int bottomEdge = 220;
	private Image bgImage;
	private Image comboRewardImage;
	private Image effectImage;
	private Image buttonHintImage;
	private Image backImage;
	public int scrollX = 0;
	public int killCount = 0;
	private byte pendingState2 = 0;
	public boolean blinking = false;
	private int comboTimer = 0;
	private int damageFlash = 0;
	private int budget = 0;
	private int pressCount = 0;
	private int eventIndex = 0;
	private int count = 0;
	private int tickOffset = 0;

	String[] enemyMaskPaths = { "koreaEnemy.mdat", "chinEnemy.mdat",
			"famulusEnemy.mdat", "military.mdat", "guard.mdat",
			"koreaBoss.mdat", "professorBoss.mdat", "mengyi.mdat",
			"jack.mdat" };
	private short[][] collisionMap;
	public Sprite[] actors = new Sprite[8];
	public BattleActor hero;
	public PlaneSprite boss;

	private static byte defaultMode = 2;

	/**
	 * Starts from defaultMode, and reset copies defaultMode back into it.
	 */
	private byte currentMode = defaultMode;
	private boolean exitReady = false;
	private boolean isBossDead = false;
	private boolean isExiting = false;
	private int comboTimer2 = 0;
	private int spawnDelay = 0;
	private int bossPhase = 0;
	private int offsetX = -63;
	private int offsetY = 59;
	private int startX = -48;
	private int startY = 100;
	private int endX = 208 - 16;
	private int targetX = 100;
	private int targetY = -48;
	private int homeX = 122;
	private int groundY = 208;
	private int edgeY = 124;
	private byte direction = 0;
	private int cursorX;

	private int cursorY;

	private int groundLine = 208;
	private int labelX = 0;
	private int phase = 0;
	private int attackState;
	private int bossPhase2;
	private int bonusScore = 0;
	private int animTick = 0;
	private int flashCounter = 0;
	private boolean blinkOff = false;
	private int spawnCount = 0;
	private int labelY = 0;
	private int panelHeight = 0;
	private int countdown;
	private boolean isReady;
	private int backX;
	private int backY;
	private boolean isDirty;

	public int loadStep;
	private int bossHealth;
	private String[] labels;
	private int scrollDelta;
	private int selectedIndex2;
	private String[] optionLabels;

	public byte lastState;
	private int menuX;
	private int menuY;

	private int pendingState;

	// each slot: {in use, x, y}
	private short[][] slotData;
	/**
	 * Its four values go, in order, into the source arguments of Utils.drawTransformed for every
	 * visible marker.
	 */
	private final int[] windowRect;
	// draw positions of the counter: tens x, ones x, label x, y
	private static final int[][] bossRects = { { -14, -2, 46, 50 }, { -14, -2, 30, 50 }, { 7, 14, 30, 50 } };
	/**
	 * Holds the number drawnNumber last drew. pageCount counts the frames in state 0 that this
	 * number stayed the same, up to 30.
	 */
	private int pageIndex;
	private int pageCount;
	private boolean isConfirm;
	private int confirmIndex;
	private final int[] heartRect;
	private final int[] starRect;
	private final int[] coinRect;
	private final int[] keyHistory;
	private final int[] timerRect;
	private final int[] mapRect;
	private final int[] lockRect;
	private final int[] offsetA;
	private final int[] offsetB;
	private final int[] offsetC;
	private final int[] offsetD;
	private final int[] offsetE;
	private int moveTimer;
	private int hoveredSlot;
	/**
	 * One flag per hint in case 0 of drawSelectionItems. When all four are set, they are cleared
	 * together and isConfirm drops to false.
	 */
	private boolean[] directionUsed;
	private boolean[] defeatedFlags;

	/**
	 * Does nothing when no save buffer is loaded. Java bytes are signed, so a stored value of 128
	 * or more reads as negative and leaves its flag unset.
	 */
	public static final void unlockFromSave() {
		if (Utils.byteBuffer == null)
			return;
		if (Utils.byteBuffer[0] > 0) {
			Utils.debugFlag = true;
		}
		if (Utils.byteBuffer[4] > 0) {
			Utils.doFlag = true;
		}
	}

	/**
	 * Uses the same layout as readSaveValue: the mode byte sits at offset 4 and is followed by
	 * three value bytes when longFlag is set, otherwise at offset 0 followed by bytes 1 to 3.
	 */
	public final void readVersion() {
		if (Utils.longFlag) {
			mode = Utils.byteBuffer[4];
		} else {
			mode = Utils.byteBuffer[0];
		}
	}

	// 24-bit big-endian value from the save data
	public final int readSaveValue() {
		// Each byte is masked with 0xff so that a negative byte counts as 0 to 255 and does not
		// sign-extend. For example, bytes 0x01, 0x02, 0x03 give 3 + 2*256 + 1*65536 = 66051.
		int value = 0;
		if (Utils.longFlag) {
			value = (int) (Utils.byteBuffer[7] & 0xff) + 256
					* (int) (Utils.byteBuffer[6] & 0xff) + 0x10000
					* (int) (Utils.byteBuffer[5] & 0xff);
		} else {
			value = (int) (Utils.byteBuffer[3] & 0xff) + 256
					* (int) (Utils.byteBuffer[2] & 0xff) + 0x10000
					* (int) (Utils.byteBuffer[1] & 0xff);
		}
		return value;
	}

	/**
	 * Checks the thresholds from the highest down and keeps the first one the score strictly
	 * exceeds; a score equal to a threshold stays one stage lower. The result goes into the static
	 * BattleActor.stage2, which every actor shares. Column 1 of the chosen row then becomes both
	 * anchor and tag.
	 */
	private void applyRank(BattleActor actor, int score) {
		if (score > BattleActor.levelThresholds[4][0]) {
			BattleActor.stage2 = 4;
		} else if (score > BattleActor.levelThresholds[3][0]) {
			BattleActor.stage2 = 3;
		} else if (score > BattleActor.levelThresholds[2][0]) {
			BattleActor.stage2 = 2;
		} else if (score > BattleActor.levelThresholds[1][0]) {
			BattleActor.stage2 = 1;
		} else {
			BattleActor.stage2 = 0;
		}
		actor.anchor = BattleActor.levelThresholds[BattleActor.stage2][1];
		actor.tag = actor.anchor;
	}

	public final void setState(byte state) {
		// Splits the newline-separated menu text into one entry per line and centres the block
		// vertically. For example, four lines with a font height of 12 take 56 pixels, so on a
		// 208-pixel screen menuY = (208 - 56) / 2 = 76.
		if (state == 5) {
			optionLabels = new String[canvas
					.countLines("继续游戏\n游戏帮助\n游戏设置\n回主菜单\n")];
			for (int line = 0; line < optionLabels.length; line++) {
				optionLabels[line] = GameCanvas.getLine("继续游戏\n游戏帮助\n游戏设置\n回主菜单\n",
						line);
			}
			int linesHeight = optionLabels.length * (GameCanvas.fontHeight + 2);
			menuX = canvas.width >> 1;
			menuY = (canvas.height - linesHeight) / 2;
			pendingState = 0;
		}
		this.state = state;

		// Clears markers, starts the cursor at the right screen edge and plays sound 5 once.
		if (state == 4) {
			clearMarkers();
			cursorX = canvas.width;
			cursorY = 0;

			phase = 0;
			backX = 88;
			backY = -13;
			canvas.playSound(5, 1);
		}
		if (state == 3) {
			clearMarkers();
			scrollDelta = canvas
					.countLines("　　失去悬浮石的力\n量，墓地开始崩塌。\n玉漱坚持要留下，杰\n克为了完成威廉的遗\n愿，帮他完成对悬浮\n石的研究，只好在古\n墓入口即将封闭的瞬\n间离开了古墓……\n\n　　回想起这不可思\n议的一切，难道真的\n是神话吗？\n");
			labels = new String[scrollDelta];

			for (int line = 0; line < labels.length; line++) {
				labels[line] = GameCanvas
						.getLine(
								"　　失去悬浮石的力\n量，墓地开始崩塌。\n玉漱坚持要留下，杰\n克为了完成威廉的遗\n愿，帮他完成对悬浮\n石的研究，只好在古\n墓入口即将封闭的瞬\n间离开了古墓……\n\n　　回想起这不可思\n议的一切，难道真的\n是神话吗？\n",
								line);
			}
			labelY = canvas.height;
			panelHeight = 0;
			phase = 0;
		}
		if (state == 1) {
			// count indexes the Script tables. Flag 0 puts an 80-pixel box at the vertical centre;
			// for example, a height of 208 gives cursorY 64 and groundLine 144, the bottom of the
			// box. Flag 1 uses the same text but puts the box at the top.
			if (Script.dialogueFlags[count][0]) {
				scrollDelta = canvas.countLines(Script.dialogueLines[Script.lineRanges[count][0]]);
				labels = new String[scrollDelta];

				for (int line = 0; line < labels.length; line++) {
					labels[line] = GameCanvas.getLine(Script.dialogueLines[Script.lineRanges[count][0]], line);
				}
				labelX = canvas.width >> 1;
				groundLine = ((canvas.height - 80) >> 1) + 80;
				cursorX = canvas.width;
				cursorY = (canvas.height - 80) >> 1;
			} else if (!Script.dialogueFlags[count][0]) {
				if (Script.dialogueFlags[count][1]) {
					scrollDelta = canvas.countLines(Script.dialogueLines[Script.lineRanges[count][0]]);
					labels = new String[scrollDelta];

					for (int line = 0; line < labels.length; line++) {
						labels[line] = GameCanvas.getLine(Script.dialogueLines[Script.lineRanges[count][0]], line);
					}
					labelX = canvas.width >> 1;
					groundLine = ((canvas.height - 80) >> 1) + 80;
					cursorX = canvas.width;
					cursorY = 0;
				} else if (!Script.dialogueFlags[count][1]) {
					// With neither flag set, lineRanges[count][1] becomes scrollDelta instead of a
					// line count, and [count][0] selects the one script line.
					scrollDelta = Script.lineRanges[count][1];
					tickOffset = Script.lineRanges[count][0];
					String line = Script.dialogueLines[tickOffset];
					// the first character holds a number, the rest is the text
					selectedIndex2 = Integer.parseInt(line.substring(0, 1));
					hero.playEffect((byte) 1, hero.direction);

					// The wrap width is four widths of a full-width character, so each line holds
					// about four such characters, plus any punctuation that is allowed to
					// overhang.
					labels = wrapText(line.substring(1), GameCanvas.font.charWidth('是') * 4);
				}
			}

			phase = 0;
		}
		if (state == 2) {

			// Moves the cursor to the right edge at mid-height, then restores the actors through
			// releaseEffect.
			cursorX = canvas.width;
			cursorY = canvas.height >> 1;
			releaseEffect();
			phase = 0;
		}
		if (state == 7) {

			int level = hero.level;
			bossPhase = level;
			// The cost for the current level is added to whatever progress the hero already had,
			// and the total is applied through addProgress from zero. For example, level 3 with
			// progress 5 adds 90 + 5 = 95.
			spawnDelay = totalCost(level);

			int currentProgress = hero.progress;
			hero.progress = 0;
			hero.addProgress(spawnDelay + currentProgress);

			// Moves every animation coordinate back to the same starting values the field
			// initialisers use, so the sequence can be entered more than once.
			offsetX = -63;
			offsetY = 59;
			targetY = -48;
			homeX = 122;
			groundY = 208;
			edgeY = 124;

			startX = -48;
			startY = 100;
			endX = 208 - 16;
			targetX = 100;

			hero.playEffect((byte) 1, hero.direction);
			phase = 0;
		}
	}

	// sum of 10 * (2k + 1) for k below level
	private int totalCost(int level) {
		if (level == 0)
			return 0;
		return totalCost(level - 1) + 10 * (2 * (level - 1) + 1);
	}

	private void releaseEffect() {
		// In mode 1 the boss must be non-null here. It is set to null after release so that the
		// released object is not used again.
		if (mode == 1) {
			boss.release();
			boss = null;
		}

		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null)
				actors[i].enabled = true;
		}
	}

	public final void addMarker(int x, int y) {
		// Clamps y first, then stores the top-left corner of a 16-by-16 box centred on the point.
		// For example, with baseY 112 a y of 100 becomes 120 and is stored as 112. When every slot
		// is in use, the marker is dropped without notice.
		if (y < baseY + 8)
			y = baseY + 8;
		if (y > bottomEdge - 8)
			y = bottomEdge - 8;
		for (int idx = 0; idx < slotData.length; idx++) {
			if (slotData[idx][0] == 0) {
				slotData[idx][0] = 1;
				slotData[idx][1] = (short) (x - 8);
				slotData[idx][2] = (short) (y - 8);
				break;
			}
		}

	}

	private void drawMarkers(Graphics graphics, int x) {
		for (int idx = 0; idx < slotData.length; idx++) {
			// Visibility is tested in world coordinates against the window from x to x +
			// canvas.width. Drawing subtracts the scroll from x and shifts y by killCount.
			if (slotData[idx][0] == 1 && slotData[idx][1] <= x + canvas.width && slotData[idx][1] + 16 >= x) {
				Utils.drawTransformed(graphics, bgImage, windowRect[0], windowRect[1], windowRect[2], windowRect[3], (int) slotData[idx][1] - x,
						(int) slotData[idx][2] + killCount, Utils.transformNone);
			}
		}
	}

	private void clearMarkers() {
		for (int idx = 0; idx < slotData.length; idx++) {
			slotData[idx][0] = 0;
			slotData[idx][1] = 0;
			slotData[idx][2] = 0;
		}

	}

	/**
	 * Digits come from a strip in effectImage: each digit is 14 pixels wide at source x = digit *
	 * 14, and the 28-pixel label sits at x = 140. For example, 42 takes the tens digit from x 56
	 * and the ones digit from x 28. A leading zero is not drawn, and only 0 to 99 map onto the
	 * strip.
	 */
	private void drawNumber(Graphics graphics, int number) {
		int pad = 0;
		int tens = number / 10;
		int ones = number % 10;
		int digitY = bossRects[0][3];
		int digitTens = tens;
		int digitOnes = ones;
		int digitPad = 0;
		int digitTensX = tens * 14;
		int digitTensY = 0;
		int digitOnesX = ones * 14;
		int digitOnesY = 0;
		int digitPadX = 140;
		int digitPadY = 0;
		// An unchanged number uses the row-2 positions and stops drawing entirely after 30 counted
		// frames. A new number uses row 0 if the previous one had just started or had timed out,
		// and row 1 otherwise; either way the count restarts.
		if (pageIndex == number) {
			if (pageCount >= 30) {
				return;
			} else {
				if (state == 0) {
					pageCount++;
				}
				if (digitTens > 0) {
					drawClipped(digitTensX, digitTensY, 14, 14, bossRects[2][0], digitY, graphics, effectImage);
				}
				drawClipped(digitOnesX, digitOnesY, 14, 14, bossRects[2][1], digitY, graphics, effectImage);
				drawClipped(digitPadX, digitPadY, 28, 14, bossRects[2][2], digitY, graphics, effectImage);
			}
		} else {
			pageIndex = number;
			if (pageCount == 0 || pageCount == 30) {
				pageCount = 0;
				if (tens > 0) {
					drawClipped(tens * 14, 0, 14, 14, bossRects[0][0], digitY, graphics, effectImage);
				}
				drawClipped(ones * 14, 0, 14, 14, bossRects[0][1], digitY, graphics, effectImage);
				drawClipped(140, 0, 28, 14, bossRects[0][2], digitY, graphics, effectImage);
			} else {
				pageCount = 0;
				if (tens > 0) {
					drawClipped(tens * 14, 0, 14, 14, bossRects[1][0], digitY, graphics, effectImage);
				}
				drawClipped(ones * 14, 0, 14, 14, bossRects[1][1], digitY, graphics, effectImage);
				drawClipped(140, 0, 28, 14, bossRects[1][2], digitY, graphics, effectImage);
			}
		}
	}

	/**
	 * The image is drawn at dest minus src, so the source rectangle lands on dest and the clip
	 * hides the rest. Anchor 20 is TOP | LEFT. The clip is then reset to the full canvas, so any
	 * clip the caller had set is lost.
	 */
	public final void drawClipped(int srcX, int srcY, int width, int height, int destX, int destY, Graphics graphics, Image src) {
		graphics.setClip(destX, destY, width, height);
		graphics.drawImage(src, destX - srcX, destY - srcY, 20);
		graphics.setClip(0, 0, canvas.width, canvas.height);
	}

	private void drawSelectionItems(Graphics graphics) {
		int heroX = hero.x;
		int heroY = hero.y;

		// Positions come from the hero's world position minus scrollX plus a per-hint offset.
		// Cases 1 to 3 each draw one hint at offsetE, and that hint blinks once its defeatedFlags
		// entry is set.
		switch (confirmIndex) {
		case 0:
			if (hoveredSlot != -1) {
				if (hoveredSlot == 0) {
					// A hovered hint is skipped whenever moveTimer is a multiple of 3, which makes
					// it blink.
					if (moveTimer % 3 != 0) {
						drawClipped(heartRect[0], heartRect[1], heartRect[2], heartRect[3], heroX + offsetA[0] - scrollX, heroY + offsetA[1],
								graphics, buttonHintImage);
					}
				} else if (!directionUsed[0]) {
					drawClipped(heartRect[0], heartRect[1], heartRect[2], heartRect[3], heroX + offsetA[0] - scrollX, heroY + offsetA[1],
							graphics, buttonHintImage);
				}
				if (hoveredSlot == 1) {
					if (moveTimer % 3 != 0) {
						drawClipped(starRect[0], starRect[1], starRect[2], starRect[3], heroX + offsetB[0] - scrollX, heroY + offsetB[1],
								graphics, buttonHintImage);
					}
				} else if (!directionUsed[1]) {
					drawClipped(starRect[0], starRect[1], starRect[2], starRect[3], heroX + offsetB[0] - scrollX, heroY + offsetB[1],
							graphics, buttonHintImage);
				}
				if (hoveredSlot == 2) {
					if (moveTimer % 3 != 0) {
						drawClipped(coinRect[0], coinRect[1], coinRect[2], coinRect[3], heroX + offsetC[0] - scrollX, heroY + offsetC[1],
								graphics, buttonHintImage);
					}
				} else if (!directionUsed[2]) {
					drawClipped(coinRect[0], coinRect[1], coinRect[2], coinRect[3], heroX + offsetC[0] - scrollX, heroY + offsetC[1],
							graphics, buttonHintImage);
				}
				if (hoveredSlot == 3) {
					if (moveTimer % 3 != 0) {
						drawClipped(keyHistory[0], keyHistory[1], keyHistory[2], keyHistory[3], heroX + offsetD[0] - scrollX,
								heroY + offsetD[1], graphics, buttonHintImage);
					}
				} else if (!directionUsed[3]) {
					drawClipped(keyHistory[0], keyHistory[1], keyHistory[2], keyHistory[3], heroX + offsetD[0] - scrollX, heroY + offsetD[1],
							graphics, buttonHintImage);
				}

				// The timer advances only in state 0, so the blinking freezes in any other state.
				if (state == 0)
					moveTimer++;
				// After 13 ticks the hovered hint is marked as used and hover ends. Using the last
				// of the four ends confirmation and makes all four available again.
				if (moveTimer > 12) {
					moveTimer = 0;
					directionUsed[hoveredSlot] = true;
					hoveredSlot = -1;
					int allUsed = 1;
					for (int idx = 0; idx < directionUsed.length; idx++) {
						if (!directionUsed[idx]) {
							allUsed = 0;
						}
					}
					if (allUsed == 1) {
						isConfirm = false;
						for (int idx = 0; idx < directionUsed.length; idx++) {
							directionUsed[idx] = false;
						}
					}
				}
			} else {
				if (!directionUsed[0]) {
					drawClipped(heartRect[0], heartRect[1], heartRect[2], heartRect[3], heroX + offsetA[0] - scrollX, heroY + offsetA[1],
							graphics, buttonHintImage);
				}
				if (!directionUsed[1]) {
					drawClipped(starRect[0], starRect[1], starRect[2], starRect[3], heroX + offsetB[0] - scrollX, heroY + offsetB[1],
							graphics, buttonHintImage);
				}
				if (!directionUsed[2]) {
					drawClipped(coinRect[0], coinRect[1], coinRect[2], coinRect[3], heroX + offsetC[0] - scrollX, heroY + offsetC[1],
							graphics, buttonHintImage);
				}
				if (!directionUsed[3]) {
					drawClipped(keyHistory[0], keyHistory[1], keyHistory[2], keyHistory[3], heroX + offsetD[0] - scrollX, heroY + offsetD[1],
							graphics, buttonHintImage);
				}
			}

			break;
		case 1:
			if (defeatedFlags[0]) {
				if (moveTimer % 3 != 0) {
					drawClipped(timerRect[0], timerRect[1], timerRect[2], timerRect[3], heroX + offsetE[0] - scrollX, heroY + offsetE[1],
							graphics, buttonHintImage);
				}
				if (state == 0)
					moveTimer++;
				if (moveTimer > 12) {
					moveTimer = 0;
					isConfirm = false;
					defeatedFlags[0] = false;
				}
			} else {
				drawClipped(timerRect[0], timerRect[1], timerRect[2], timerRect[3], heroX + offsetE[0] - scrollX, heroY + offsetE[1], graphics,
						buttonHintImage);
			}
			break;
		case 2:
			if (defeatedFlags[1]) {
				if (moveTimer % 3 != 0) {
					drawClipped(lockRect[0], lockRect[1], lockRect[2], lockRect[3], heroX + offsetE[0] - scrollX, heroY + offsetE[1], graphics,
							buttonHintImage);
				}
				if (state == 0)
					moveTimer++;
				if (moveTimer > 12) {
					moveTimer = 0;
					isConfirm = false;
					defeatedFlags[1] = false;
				}
			} else {
				drawClipped(lockRect[0], lockRect[1], lockRect[2], lockRect[3], heroX + offsetE[0] - scrollX, heroY + offsetE[1], graphics,
						buttonHintImage);
			}
			break;
		case 3:
			if (defeatedFlags[2]) {
				if (moveTimer % 3 != 0) {
					drawClipped(mapRect[0], mapRect[1], mapRect[2], mapRect[3], heroX + offsetE[0] - scrollX, heroY + offsetE[1], graphics,
							buttonHintImage);
				}
				if (state == 0)
					moveTimer++;
				if (moveTimer > 12) {
					moveTimer = 0;
					isConfirm = false;
					defeatedFlags[2] = false;
				}
			} else {
				drawClipped(mapRect[0], mapRect[1], mapRect[2], mapRect[3], heroX + offsetE[0] - scrollX, heroY + offsetE[1], graphics,
						buttonHintImage);
			}
			break;
		}
		// Drawn after the hints so that it stays on top; its bottom edge sits 48 pixels above the
		// bottom of the screen.
		drawOutlinedText(graphics, "请完成操作练习", canvas.width >> 1,
				(canvas.height - 30) - 18, 16773046, 0, Graphics.HCENTER
						| Graphics.BOTTOM);
	}

	public final void reset() {
		mode = 0;
		subMode = 0;
		isReady = false;
		countdown = 20;
		scrollX = 0;
		killCount = 0;
		state = 1;
		blinkCounter = 0;
		comboTimer = 0;
		damageFlash = 0;
		count = 0;
		tickOffset = 0;
		eventIndex = 0;
		budget = 0;
		pressCount = 0;
		pendingState2 = 0;
		currentMode = defaultMode;
		active = false;
		blinking = false;
		exitReady = false;
		isBossDead = false;
		isExiting = false;

		BattleActor.stage2 = 0;
		bossHealth = 0;
		if (actors[0] != null) {
			((BattleActor) actors[0]).progress = bossHealth;
		}
		BattleActor.levelUp = false;
		bossPhase2 = 0;
		isDirty = false;
		comboTimer2 = 0;
		spawnDelay = 0;
		bossPhase = 0;
		direction = 0;
		groundLine = 208;
		labelX = 0;
		phase = 0;
		bonusScore = 0;
		animTick = 0;
		flashCounter = 0;
		blinkOff = false;
		spawnCount = 0;
		labelY = 0;
		isDirty = false;
		loadStep = 0;
		lastState = -1;
		pendingState = 0;
		scrollDelta = 0;
		selectedIndex2 = 0;
		pendingState = 0;
		pageIndex = 0;
		pageCount = 0;
		isConfirm = false;
		confirmIndex = 0;
		moveTimer = 0;
		hoveredSlot = -1;

		clearMarkers();

		// No branch in setState handles 6, so this call only stores the state.
		setState((byte) 6);

	}

	// splits text into lines no wider than maxWidth; punctuation may overhang the line end
	public final String[] wrapText(String text, int maxWidth) {
		String currentLine = "";
		String[] lines = new String[(text.length() / 8) + 10];
		int lineIndex = 0;
		int currentWidth = 0;
		int charWidth = 0;
		String lastConsumed = "";
		int charIdx = 0;

		while (charIdx < text.length()) {
			char nextChar = text.charAt(charIdx);
			charWidth = GameCanvas.font.charWidth(nextChar);
			if (nextChar == '\n') {
				// A newline closes a non-empty line. On an empty line it is just skipped, so
				// consecutive newlines never produce blank lines.
				if (currentWidth != 0) {
					lastConsumed = String.valueOf(nextChar);
					charIdx++;
					currentWidth = 0;
					lines[lineIndex] = currentLine;
					lineIndex++;
					currentLine = "";
					continue;
				}
				lastConsumed = String.valueOf(nextChar);
			} else {
				if (currentWidth + charWidth <= maxWidth) {
					lastConsumed = String.valueOf(nextChar);
					currentLine = currentLine + lastConsumed;
					currentWidth += charWidth;
					charIdx++;
					continue;
				}

				// The width is reset before the line is stored, so an overhanging mark adds
				// nothing to the next line's width.
				currentWidth = 0;
				if (isPunctuation(nextChar)) {
					lastConsumed = String.valueOf(nextChar);
					currentLine = currentLine + lastConsumed;
					charIdx++;
				}
				lines[lineIndex] = currentLine;
				lineIndex++;
				currentLine = "";

				continue;
			}
			charIdx++;
		}

		// Keeps a final line that has no trailing newline.
		if (!currentLine.equals("")) {
			lines[lineIndex] = currentLine;
			lineIndex++;
		}

		// Copies the lines into an array whose length equals the number of lines actually
		// produced.
		String[] result = new String[lineIndex];
		for (int idx = 0; idx < lineIndex; idx++) {
			result[idx] = lines[idx];
		}
		return result;
	}

	/**
	 * Only full-width marks count, including opening quotes and brackets, and each of them may
	 * overhang a line end in wrapText.
	 */
	static final boolean isPunctuation(char c) {
		return c == '，' || c == '！' || c == '。' || c == '…' || c == '“'
				|| c == '”' || c == '《' || c == '》' || c == '？' || c == '、'
				|| c == '；' || c == '：' || c == '（' || c == '）';
	}

}
