/*
 * Loads a stage step by step and keeps the state for its tile layers, sprites and HUD images. It
 * also draws single tiles from a sheet, reads map grids from a package, and reads and writes a
 * nine-byte save record. The loader is a state machine keyed by loadStep, and every call to
 * advanceLoadState does one step. The order is stage images and layers (0-38), a state reset (40),
 * enemy and effect data (42-87), HUD images (90-98), and final setup (100), which sets loadStep
 * back to 0. While isDirty is set, most steps skip reloading and keep the data already held in the
 * fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

	public GameCanvas canvas;

	/**
	 * Chooses which two enemy types loadEnemyAssets loads at steps 51 to 75, and sets bottomEdge
	 * to 176 when it is 2.
	 */
	public byte mode = 0;
	
	/**
	 * Reset to 0 at step 40, so step 100 reads the first row of stageLayout for comboTimer.
	 */
	public byte subMode = 0;

	/**
	 * Step 100 overwrites this with 176 when mode is 2, or with canvas.height otherwise.
	 */
	public int bottomEdge = 220;


	private Image bgImage;
	private Image playerHeadImage;
	private Image cursorImage;
	private Image bossImage;
	private Image comboRewardImage;
	private Image itemImage;
	private Image digitImage;
	private Image effectImage;
	private Image blinkImage;
	private Image fontImage;
	private Image buttonHintImage;
	private Image backImage;
	private Image comboCountImage;
	private Image timerImage;
	private Image livesImage;


	public int scrollX = 0;

	public int killCount = 0;

	public int[] counters = new int[5];

	private int layerIndex = 2;

	/**
	 * The layers below are kept in pairs: activeLayer and collisionLayer2 are the two that
	 * setLayers switches between stage layers.
	 */
	private short[][] backgroundLayer;
	private short[][] altLayer;
	private short[][] caseLayer;
	private short[][] cellLayer;
	private short[][] foreLayer;
	private short[][] ceilingLayer;
	private short[][] activeLayer;
	private short[][] collisionLayer2;
	private short[][] spawnLayer;
	private short[][] collisionLayer;

	public boolean blinking = false;

	private int comboTimer = 0;

	private int damageFlash = 0;

	private int budget = 0;

	/**
	 * Indexed by stage; step 100 copies the entry into eventIndex.
	 */
	private final int[] jumpHeights = {
			0, 23, 32, 40, 50
	};

	private int eventIndex = 0;

	/**
	 * Indexed by stage; step 100 copies the entry into count.
	 */
	private final int[] levelYOffsets = {
			0, 6, 10, 13, 17
	};

	private int count = 0;

	// Maps an actor type to its slot in the enemy resource arrays.
	private byte[] imageIndexMap = {
			0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 6, 7, 8
	};

	/**
	 * The four enemy arrays are parallel and indexed by the values in imageIndexMap (0-8), as are
	 * the four path arrays below.
	 */
	Image[]      enemyImages = new Image[9];

	short[][][]  enemyFrames     = new short[9][][];
	
	short[][][]  enemyFrameData  = new short[9][][];
	
	short[][]    enemyOffsets    = new short[9][];


	/**
	 * Same order as enemyImages; entry i is the sheet for slot i.
	 */
	String[]     enemyImagePaths      = {
		"/koreaEnemy.png","/chinEnemy.png","/famulusEnemy.png",
		"/military.png","/guard.png",
		"/koreaBoss.png","/professorBoss.png",
		"/mengyi.png","/jack.png"
	};



	String[]     enemyDataPaths       = {
		"koreaEnemy.pdat","chinEnemy.pdat","famulusEnemy.pdat",
		"military.pdat","guard.pdat","koreaBoss.pdat",
		"professorBoss.pdat","mengyi.pdat","jack.pdat"
	};


	String[]     enemyFrameDataPaths  = {
		"koreaEnemy.fdat","chinEnemy.fdat","famulusEnemy.fdat",
		"military.fdat","guard.fdat","koreaBoss.fdat",
		"professorBoss.fdat","mengyi.fdat","jack.fdat"
	};


	String[]     enemyMaskPaths      = {
		"koreaEnemy.mdat","chinEnemy.mdat","famulusEnemy.mdat",
		"military.mdat","guard.mdat","koreaBoss.mdat",
		"professorBoss.mdat","mengyi.mdat","jack.mdat"
	};



	/**
	 * The effect and shadow resources below are loaded only while null, so they are kept across
	 * every later stage load.
	 */
	private short[][]   boxTable;
	private short[][]   collisionMap;
	private short[]     effectPalette;

	private Image       ammoImage;
	private Image       bulletImage;
	private short[]     bulletRow;

	public Sprite[] actors = new Sprite[8];

	public BattleActor hero;

	public Actor[] bullets = new Actor[30];

	public FrameAnimator[] effects = new FrameAnimator[20];

	public PlaneSprite boss;


	/**
	 * Copied into currentMode at step 40 of each load.
	 */
	private static byte defaultMode = 2;

	private byte currentMode = Game.defaultMode;

	/**
	 * Created at step 38 with a width of whole tiles and a height of bufferSizes[stage][0];
	 * bgIndex chooses between them and is reset to 0 there.
	 */
	private Image[] backBuffers = new Image[2];

	private Graphics[] backGraphics = new Graphics[2];

	/**
	 * Same as backBuffers, but their height comes from bufferSizes[stage][1].
	 */
	private Image[] fgFrames = new Image[2];

	private Graphics[] fgGraphics = new Graphics[2];

	private int bgIndex = 0;

	private int drawY = 0;

	public boolean needsRedraw = true;

	private int bgWidth = 0;
	private int bgHeight = 0;

	private int buffer2Width = 0;
	private int buffer2Height = 0;

	/**
	 * Number of 16-pixel tiles in one row of bgImage, set at step 10; drawTile needs it to turn a
	 * tile number into sheet coordinates.
	 */
	private int tileColumns;

	private boolean isBossDead = false;

	private boolean isExiting = false;

	public boolean isFinished = false;

	private int comboTimer2 = 0;

	private int comboCounter = 0;

	private static short[] hudOffsets = {
			0, 176, 24, 20
	};

	private int attackState;

	private int bossPhase2;

	private boolean blinkOff = false;

	private int countdown;

	private boolean isReady;

	/**
	 * Copied into lives at step 40.
	 */
	public static byte defaultLives = 6;

	private byte lives;

	private int hoverIndex;
	private int hoverSubIndex;

	/**
	 * Scratch image used by drawTile when useObjectRegion is true: the tile is copied to its
	 * origin before being transformed.
	 */
	private Image backBufferImage;
	private Graphics backBufferGraphics;

	/**
	 * When true, a reload keeps the images and layers it already holds and rebuilds only the game
	 * state. Step 100 clears it.
	 */
	private boolean isDirty;

	/**
	 * Load state-machine position. Only the values 0, 10, 20, 25, 30, 35, 38, 40, 42, 43, 51, 59,
	 * 67, 75, 83, 87, 90-94, 96, 98 and 100 do work.
	 */
	public int loadStep;

	/**
	 * Indexed by stage: [0] is the backBuffers height and [1] the fgFrames height.
	 */
	private final int[][] bufferSizes;

	/**
	 * Indexed by stage; gives the layerIndex that step 38 starts from.
	 */
	private final int[] layerStart;

	private int bossHealth;

	private boolean isConfirm;

	private boolean[] directionUsed;

	private boolean[] defeatedFlags;


	/**
	 * Switches the active and collision pair of layers and forces a full redraw, because the
	 * buffered background no longer matches.
	 */
	private void setLayers(short[][] activeLayer, short[][] collisionLayer2, int layerIdx) {
		this.activeLayer = activeLayer;
		this.collisionLayer2 = collisionLayer2;
		layerIndex = layerIdx;
		needsRedraw = true;
	}

	/**
	 * Example: with tileColumns 8, packedByte 0x0B10 gives tile number 11, so offset 10, and
	 * transform 1 (flip X); the source is (10%8)*16=32, (10/8)*16=16.
	 */
	private void drawTile(Graphics g, int destX, int destY, int width, int height,
			int packedByte, int clipW, int clipH, boolean useObjectRegion) {
		// The high nibble of the low byte holds the transform, the high byte the tile number plus one.
		int tileIdx1 = packedByte & 0xff;
		int tileIdx2 = (packedByte >>> 8) & 0xff;

		int transform = tileIdx1 >>> 4;
		int arrayOffset2       = tileIdx2 - 1;
		int registryDarkFilter = transform;


		// A high byte of 0 marks an empty cell, and nothing is drawn.
		if (arrayOffset2 == -1) {
			return;
		}

		// Nibble values above 5 fall to default and are passed on unchanged.
		switch (transform) {
			case 0 :
				registryDarkFilter = ResourceLoader.transformNone;
				break;
			case 1 :
				registryDarkFilter = ResourceLoader.transformFlipX;
				break;
			case 2 :
				registryDarkFilter = ResourceLoader.transformFlipY;
				break;
			case 3 :
				registryDarkFilter = ResourceLoader.transform90;
				break;
			case 4 :
				registryDarkFilter = ResourceLoader.transform180;
				break;
			case 5 :
				registryDarkFilter = ResourceLoader.transform270;
				break;
			default :
				break;
		}


		int srcX = (arrayOffset2 % tileColumns) << 4;
		int srcY = (arrayOffset2 / tileColumns) << 4;

		// Untransformed tiles skip copying: the clip is set to the destination cell and the whole
		// sheet is drawn shifted so that only the wanted tile shows.
		if (registryDarkFilter == ResourceLoader.transformNone) {
			g.setClip(destX, destY, width, height);
			g.drawImage(bgImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
			// Puts the clip back to the full target area, because the caller's clip was replaced.
			g.setClip(0, 0, clipW, clipH);
			return;
		}

		if (useObjectRegion) {
			// Draws the sheet shifted so the wanted tile lands at the scratch image's origin, then
			// transforms from that origin.
			backBufferGraphics.drawImage(bgImage, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
			ResourceLoader.drawTransformed(g, backBufferImage, 0, 0, width, height, destX, destY, registryDarkFilter);
		} else {
			ResourceLoader.drawTransformed(g, bgImage, srcX, srcY, width, height, destX, destY, registryDarkFilter);
		}

		g.setClip(0, 0, clipW, clipH);
	}

	/**
	 * Does one load step for each call, so the caller must keep calling it (for example once per
	 * frame) until loadStep comes back to 0 after step 100.
	 */
	private void advanceLoadState(int stage) {
		if (loadStep <= 39) {
			loadStageAssets(stage);
			return;
		}

		// Resets the play state for a fresh run. This runs even when isDirty keeps the assets.
		if (loadStep == 40) {
			blinkOff = false;
			isReady = false;
			countdown = 20;
			isConfirm = false;
			isExiting = false;
			isFinished = false;
			isBossDead = false;
			comboTimer2 = 0;
			subMode = 0;
			damageFlash = 0;
			budget = 0;
			scrollX = 0;
			comboCounter = 0;
			blinking = false;
			killCount = 0;
			setPendingState((byte) 0);

			for (int i = 0; i < spawnTable.length; i++) {
				spawnTable[i][0] = 0;
			}

			for (int i = 0; i < counters.length; i++) {
				counters[i] = 0;
			}

			currentMode = defaultMode;
			lives = defaultLives;


			// In each stageLayout row, columns 3 and 5 are zeroed only when the flag in columns 2
			// and 4 is 1; columns 8 and 11 are always zeroed.
			for (int i = 0; i < stageLayout[stage].length; i++) {
				if (stageLayout[stage][i][2] == 1) {
					stageLayout[stage][i][3] = 0;
				}

				if (stageLayout[stage][i][4] == 1) {
					stageLayout[stage][i][5] = 0;
				}


				stageLayout[stage][i][8] = 0;


				stageLayout[stage][i][11] = 0;
			}


			// A dirty reload jumps to 43 and skips step 42, which would clear the enemy arrays it
			// still needs.
			if (isDirty) {
				loadStep = 43;
			} else {
				loadStep = 42;
			}

			return;
		}

		if (loadStep < 90) {
			loadEnemyAssets(stage);
			return;
		}

		if (loadStep < 100) {
			loadHudAssets();
			return;
		}

		if (loadStep == 100) {
			bossPhase2 = 0;
			// Uses the stageLayout row chosen by subMode, which step 40 set to 0.
			comboTimer = stageLayout[stage][subMode][10];
			eventIndex = jumpHeights[stage];
			count = levelYOffsets[stage];

			// Starts at 1 so that actors[0], the hero set up at step 43, is left as it is.
			for (int i = 1; i < actors.length; i++) {
				actors[i].enabled = true;
			}

			// Marks every bullet and effect slot done, so that nothing from the last run is
			// carried over.
			for (int i = 0; i < bullets.length; i++) {
				bullets[i].done = true;
			}

			for (int i = 0; i < effects.length; i++) {
				effects[i].done = true;
			}


			// Releases any boss from the last run before the new stage starts.
			if (boss != null) {
				boss.release();
				boss = null;
			}


			for (int i = 0; i < directionUsed.length; i++) {
				directionUsed[i] = false;
			}

			for (int i = 0; i < defeatedFlags.length; i++) {
				defeatedFlags[i] = false;
			}


			if (stage == 4) {
				clearMarkers();
			} else if(stage == 1 || stage == 2) {
			        canvas.playTime = 0;
			}


			placeTraps(true);

			if (mode == 2) {
				bottomEdge = 176;
			} else {
				bottomEdge = canvas.height;
			}

			// The load ends here: the game enters state 1, loadStep returns to 0 and isDirty is
			// cleared for the next load.
			setState((byte) 1);
			loadStep = 0;
			isDirty = false;
			return;
		}
	}


	/**
	 * Each case loads one part and sets the next step. Every heavy part is skipped while isDirty
	 * is set.
	 */
	public final void loadStageAssets(int stage) {
		switch (loadStep) {
			case 0 :
				if (!isDirty) {
					bgImage = null;

					// Stage 3 reuses the tile sheet of stage 0.
					if (stage == 3) {
						bgImage = ResourceLoader.loadImageFromPkg("/0.png");
					} else {
						bgImage = ResourceLoader.loadImageFromPkg("/" + stage + ".png");
					}
				}

				loadStep = 10;
				return;
			case 10 :
				// Needs bgImage, which step 0 loads or keeps from the last load while isDirty is
				// set.
				tileColumns = bgImage.getWidth() / 16;


				if (!isDirty) {
					activeLayer = null;
					collisionLayer2 = null;
					spawnLayer = null;
					collisionLayer = null;
					backgroundLayer = null;
					altLayer = null;
					caseLayer = null;
					cellLayer = null;
					foreLayer = null;
					ceilingLayer = null;
				}

				loadStep = 20;
				return;
			case 20 :
				if (!isDirty) {

					// Which layers a stage fills depends on the stage. Stage 0 crops its fore
					// layer with hitBoxTable[5][0], and stage 4 reads its fore layer as an
					// uncropped tile list.
					if (stage == 0) {
						backgroundLayer = readMapRegion("/map0_0a.dat",
								hitBoxTable[stage][0]);

						foreLayer = readMapRegion("/map0_0b.dat", hitBoxTable[5][0]);
					} else if (stage == 1) {
						backgroundLayer = readMapRegion("/map1_0.dat",
								hitBoxTable[stage][0]);
					} else if (stage == 2) {
						backgroundLayer = readMapRegion("/map2_0.dat",
								hitBoxTable[stage][0]);
					} else if (stage == 3) {
						backgroundLayer = readMapRegion("/map0_0a.dat",
								hitBoxTable[stage][0]);
					} else if (stage == 4) {
						backgroundLayer = readMapRegion("/map4_0a.dat",
								hitBoxTable[stage][0]);
						foreLayer = readMapTiles("/map4_0b.dat");
					}

					// Starts drawing with the background and case layers as the active pair;
					// setLayers can switch it later.
					activeLayer = backgroundLayer;
				}

				loadStep = 25;
				return;
			case 25 :
				if (!isDirty) {

					if (stage == 0) {
						caseLayer = readMapTiles("/map0_2.dat");
					} else if (stage == 1) {
						caseLayer = readMapTiles("/map1_2.dat");
					} else if (stage == 2) {
					} else if (stage == 3) {
						caseLayer = readMapTiles("/map3_2.dat");
					} else if (stage == 4) {

						caseLayer = readMapTiles("/map4_2a.dat");
						ceilingLayer = readMapTiles("/map4_2b.dat");
					}

					collisionLayer2 = caseLayer;
				}

				loadStep = 30;
				return;
			case 30 :
				if (!isDirty) {

					if (stage == 0) {
						altLayer = readMapRegion("/map0_1.dat",
								hitBoxTable[stage][1]);
					} else if (stage == 1) {
						altLayer = readMapRegion("/map1_1.dat",
								hitBoxTable[stage][1]);
					} else if (stage == 2) {
						altLayer = readMapRegion("/map2_1.dat",
								hitBoxTable[stage][1]);
					} else if (stage == 3) {
						altLayer = readMapRegion("/map3_1.dat",
								hitBoxTable[stage][1]);
					} else if (stage == 4) {
						altLayer = readMapRegion("/map4_1.dat",
								hitBoxTable[stage][1]);
					}

					spawnLayer = altLayer;
				}

				loadStep = 35;
				return;
			case 35 :
				if (!isDirty) {

					if (stage == 0) {
						cellLayer = readMapTiles("/map0_3.dat");
					} else if (stage == 1) {
					} else if (stage == 2) {
						cellLayer = readMapTiles("/map2_3.dat");
					} else if (stage == 3) {
						cellLayer = readMapTiles("/map3_3.dat");
					}

					collisionLayer = cellLayer;
				}

				loadStep = 38;
				return;
			case 38 :
				if (!isDirty) {

					// Rounds the canvas width down to whole 16-pixel tiles and adds one more
					// column. For example, a width of 176 gives (11+1)*16 = 192.
					bgWidth = ((canvas.width / 16) + 1) * 16;
					bgHeight = bufferSizes[stage][0];
					buffer2Width = ((canvas.width / 16) + 1) * 16;
					buffer2Height = bufferSizes[stage][1];

					for (int i = 0; i < 2; i++) {
						backBuffers[i] = Image.createImage(bgWidth, bgHeight);
						backGraphics[i] = backBuffers[i].getGraphics();
					}

					for (int i = 0; i < 2; i++) {
						fgFrames[i] = Image.createImage(buffer2Width, buffer2Height);
						fgGraphics[i] = fgFrames[i].getGraphics();
					}

					layerIndex = layerStart[stage];
				}

				// These view resets run even on a dirty reload, so the first frame draws
				// everything again from the top.
				hoverIndex = -1;
				hoverSubIndex = -1;
				needsRedraw = true;
				bgIndex = 0;
				drawY = 0;
				loadStep = 40;
				break;
		}
	}


	/**
	 * Steps 51 to 75 each load one kind of resource for the two enemy types that mode selects. For
	 * example, mode 0 loads slots imageIndexMap[0]=0 and imageIndexMap[11]=5, and mode 4 loads
	 * slots 2 and 6.
	 */
	private void loadEnemyAssets(int stage) {
		switch (loadStep) {
			case 42 :
				// Clears all nine slots, so that only the types this stage needs are kept in
				// memory.
				for (int i = 0; i < 9; i++) {
					enemyImages[i] = null;
					enemyFrames[i] = null;
					enemyFrameData[i] = null;
					enemyOffsets[i] = null;
				}

				loadStep = 43;
				return;
			case 43 :

				// Slot 15 maps to resource slot 7 and slot 16 to resource slot 8, so the hero's
				// sheet depends on the stage.
				int slot = 15;

				if (stage == 0 || stage == 3) {
					slot = 15;
				} else if (stage == 1 || stage == 2 || stage == 4) {
					slot = 16;
				}

				if (!isDirty) {
					enemyImages[imageIndexMap[slot]]     = ResourceLoader.loadImageFromPkg(
							enemyImagePaths[imageIndexMap[slot]]);

					enemyOffsets[imageIndexMap[slot]]    = ResourceLoader.loadShortTable(
							enemyDataPaths[imageIndexMap[slot]]);

					enemyFrameData[imageIndexMap[slot]]  = ResourceLoader.loadShortGroups(
							enemyFrameDataPaths[imageIndexMap[slot]]);

					enemyFrames[imageIndexMap[slot]]= ResourceLoader.loadShortGroupsByte(
							enemyMaskPaths[imageIndexMap[slot]]);
				}


				// Runs even when isDirty is set, and uses the resources already held, so the hero
				// is rebuilt on every load.
				actors[0].animate((byte) slot, enemyImages[imageIndexMap[slot]],
								  enemyFrameData[imageIndexMap[slot]],
								  enemyFrames[imageIndexMap[slot]],
								  enemyOffsets[imageIndexMap[slot]],
								  (byte) 1, (byte) 1, -15, 140);

				hero = null;

				// The cast needs actors[0] to be a BattleActor instance.
				hero = (BattleActor) actors[0];


				BattleActor.levelUp = false;

				// When menuIndex is 2, the saved progress value is restored into the hero and into
				// bossHealth, and applyRank is applied.
				if (canvas.menuIndex == 2) {
					hero.progress = readSaveValue();
					bossHealth = hero.progress;
					applyRank(hero, hero.progress);
				}

				loadStep = 51;
				return;
			case 51 :
				if (!isDirty) {

					if (mode == 0) {
						enemyImages[imageIndexMap[0]] = ResourceLoader.loadImageFromPkg(
								enemyImagePaths[imageIndexMap[0]]);

						enemyImages[imageIndexMap[11]] = ResourceLoader.loadImageFromPkg(
								enemyImagePaths[imageIndexMap[11]]);
					} else if (mode == 1) {
						enemyImages[imageIndexMap[7]] = ResourceLoader.loadImageFromPkg(
								enemyImagePaths[imageIndexMap[7]]);

						enemyImages[imageIndexMap[9]] = ResourceLoader.loadImageFromPkg(
								enemyImagePaths[imageIndexMap[9]]);
					} else if (mode == 2) {
						enemyImages[imageIndexMap[7]] = ResourceLoader.loadImageFromPkg(
								enemyImagePaths[imageIndexMap[7]]);

						enemyImages[imageIndexMap[9]] = ResourceLoader.loadImageFromPkg(
								enemyImagePaths[imageIndexMap[9]]);
					} else if (mode == 3) {
						enemyImages[imageIndexMap[2]] = ResourceLoader.loadImageFromPkg(
								enemyImagePaths[imageIndexMap[2]]);

						enemyImages[imageIndexMap[11]] = ResourceLoader.loadImageFromPkg(
								enemyImagePaths[imageIndexMap[11]]);
					} else if (mode == 4) {
						enemyImages[imageIndexMap[5]] = ResourceLoader.loadImageFromPkg(
								enemyImagePaths[imageIndexMap[5]]);

						enemyImages[imageIndexMap[14]] = ResourceLoader.loadImageFromPkg(
								enemyImagePaths[imageIndexMap[14]]);
					}
				}

				loadStep = 59;
				return;
			case 59 :
				if (!isDirty) {

					if (mode == 0) {
						enemyFrameData[imageIndexMap[0]] = ResourceLoader.loadShortGroups(
								enemyFrameDataPaths[imageIndexMap[0]]);

						enemyFrameData[imageIndexMap[11]] = ResourceLoader.loadShortGroups(
								enemyFrameDataPaths[imageIndexMap[11]]);
					} else if (mode == 1) {
						enemyFrameData[imageIndexMap[7]] = ResourceLoader.loadShortGroups(
								enemyFrameDataPaths[imageIndexMap[7]]);

						enemyFrameData[imageIndexMap[9]] = ResourceLoader.loadShortGroups(
								enemyFrameDataPaths[imageIndexMap[9]]);
					} else if (mode == 2) {
						enemyFrameData[imageIndexMap[7]] = ResourceLoader.loadShortGroups(
								enemyFrameDataPaths[imageIndexMap[7]]);

						enemyFrameData[imageIndexMap[9]] = ResourceLoader.loadShortGroups(
								enemyFrameDataPaths[imageIndexMap[9]]);
					} else if (mode == 3) {
						enemyFrameData[imageIndexMap[2]] = ResourceLoader.loadShortGroups(
								enemyFrameDataPaths[imageIndexMap[2]]);

						enemyFrameData[imageIndexMap[11]] = ResourceLoader.loadShortGroups(
								enemyFrameDataPaths[imageIndexMap[11]]);
					} else if (mode == 4) {
						enemyFrameData[imageIndexMap[5]] = ResourceLoader.loadShortGroups(
								enemyFrameDataPaths[imageIndexMap[5]]);

						enemyFrameData[imageIndexMap[14]] = ResourceLoader.loadShortGroups(
								enemyFrameDataPaths[imageIndexMap[14]]);
					}
				}

				loadStep = 67;
				return;
			case 67 :
				if (!isDirty) {

					if (mode == 0) {
						enemyFrames[imageIndexMap[0]] = ResourceLoader.loadShortGroupsByte(
								enemyMaskPaths[imageIndexMap[0]]);

						enemyFrames[imageIndexMap[11]] = ResourceLoader.loadShortGroupsByte(
								enemyMaskPaths[imageIndexMap[11]]);
					} else if (mode == 1) {
						enemyFrames[imageIndexMap[7]] = ResourceLoader.loadShortGroupsByte(
								enemyMaskPaths[imageIndexMap[7]]);

						enemyFrames[imageIndexMap[9]] = ResourceLoader.loadShortGroupsByte(
								enemyMaskPaths[imageIndexMap[9]]);
					} else if (mode == 2) {
						enemyFrames[imageIndexMap[7]] = ResourceLoader.loadShortGroupsByte(
								enemyMaskPaths[imageIndexMap[7]]);

						enemyFrames[imageIndexMap[9]] = ResourceLoader.loadShortGroupsByte(
								enemyMaskPaths[imageIndexMap[9]]);
					} else if (mode == 3) {
						enemyFrames[imageIndexMap[2]] = ResourceLoader.loadShortGroupsByte(
								enemyMaskPaths[imageIndexMap[2]]);

						enemyFrames[imageIndexMap[11]] = ResourceLoader.loadShortGroupsByte(
								enemyMaskPaths[imageIndexMap[11]]);
					} else if (mode == 4) {
						enemyFrames[imageIndexMap[5]] = ResourceLoader.loadShortGroupsByte(
								enemyMaskPaths[imageIndexMap[5]]);

						enemyFrames[imageIndexMap[14]] = ResourceLoader.loadShortGroupsByte(
								enemyMaskPaths[imageIndexMap[14]]);
					}
				}

				loadStep = 75;
				return;
			case 75 :
				if (!isDirty) {

					if (mode == 0) {
						enemyOffsets[imageIndexMap[0]] = ResourceLoader.loadShortTable(
								enemyDataPaths[imageIndexMap[0]]);

						enemyOffsets[imageIndexMap[11]] = ResourceLoader.loadShortTable(
								enemyDataPaths[imageIndexMap[11]]);
					} else if (mode == 1) {
						enemyOffsets[imageIndexMap[7]] = ResourceLoader.loadShortTable(
								enemyDataPaths[imageIndexMap[7]]);

						enemyOffsets[imageIndexMap[9]] = ResourceLoader.loadShortTable(
								enemyDataPaths[imageIndexMap[9]]);
					} else if (mode == 2) {
						enemyOffsets[imageIndexMap[7]] = ResourceLoader.loadShortTable(
								enemyDataPaths[imageIndexMap[7]]);

						enemyOffsets[imageIndexMap[9]] = ResourceLoader.loadShortTable(
								enemyDataPaths[imageIndexMap[9]]);
					} else if (mode == 3) {
						enemyOffsets[imageIndexMap[2]] = ResourceLoader.loadShortTable(
								enemyDataPaths[imageIndexMap[2]]);

						enemyOffsets[imageIndexMap[11]] = ResourceLoader.loadShortTable(
								enemyDataPaths[imageIndexMap[11]]);
					} else if (mode == 4) {
						enemyOffsets[imageIndexMap[5]] = ResourceLoader.loadShortTable(
								enemyDataPaths[imageIndexMap[5]]);

						enemyOffsets[imageIndexMap[14]] = ResourceLoader.loadShortTable(
								enemyDataPaths[imageIndexMap[14]]);
					}
				}

				loadStep = 83;
				return;
			case 83 :

				if (!isDirty) {
					if (boxTable == null) {
						boxTable = ResourceLoader.loadShortGroupsByte(
								"effect.mdat");
					}

					if (collisionMap == null) {
						collisionMap = ResourceLoader.loadShortGroups(
								"effect.fdat");
					}

					if (effectPalette == null) {
						effectPalette = ResourceLoader.loadShortTable(
								"effect.pdat");
					}

					if (ammoImage == null) {
						ammoImage = ResourceLoader.loadImageFromPkg(
								"/effect.png");
					}

					// Passes the effect resources to Sprite's shared static state, so that every
					// sprite uses the same effect data.
					Sprite.setShadowResources(ammoImage, collisionMap, boxTable, effectPalette);
				}

				loadStep = 87;
				return;
			case 87 :
				if (!isDirty) {

					if (bulletImage == null) {
						bulletImage = ResourceLoader.loadImageFromPkg(
								"/shadow.png");
					}

					if (bulletRow == null) {
						bulletRow = ResourceLoader.loadShortTable(
								"shadow.pdat");
					}

					Sprite.setSheetData(bulletImage, bulletRow);
				}

				loadStep = 90;
				return;
		}
	}


	/**
	 * Each image is loaded only when its field is null, so after the first load these steps only
	 * move loadStep on to 100.
	 */
	private void loadHudAssets() {
		if (loadStep == 90) {
			if (playerHeadImage == null) {
				playerHeadImage = ResourceLoader.loadImageFromPkg(
						"/whoshp.png");
			}

			loadStep = 91;
			return;
		}

		if (loadStep == 91) {
			if (cursorImage == null) {
				cursorImage = ResourceLoader.loadImageFromPkg(
						"/whostalk.png");
			}

			loadStep = 92;
			return;
		}

		if (loadStep == 92) {
			if (bossImage == null) {
				bossImage = ResourceLoader.loadImageFromPkg(
						"/yushu.png");
			}

			loadStep = 93;
			return;
		}

		if (loadStep == 93) {
			if (fontImage == null) {
				fontImage = ResourceLoader.loadImageFromPkg(
						"/levelName.png");
			}

			loadStep = 94;
			return;
		}

		if (loadStep == 94) {
			if (comboRewardImage == null) {
				comboRewardImage = ResourceLoader.loadImageFromPkg(
						"/lianzhanjiangli.png");
			}

			if (buttonHintImage == null) {
				buttonHintImage = ResourceLoader.loadImageFromPkg(
						"/anjian.png");
			}

			loadStep = 96;
			return;
		}

		if (loadStep == 96) {
			if (itemImage == null) {
				itemImage = ResourceLoader.loadImageFromPkg(
						"/guoguan.png");
			}

			if (effectImage == null) {
				effectImage = ResourceLoader.loadImageFromPkg(
						"/renzhan.png");
			}

			loadStep = 98;
			return;
		}

		if (loadStep == 98) {
			if (digitImage == null) {
				digitImage = ResourceLoader.loadImageFromPkg(
						"/score.png");
			}

			if (blinkImage == null) {
				blinkImage = ResourceLoader.loadImageFromPkg(
						"/go.png");
			}

			if (backImage == null) {
				backImage = ResourceLoader.loadImageFromPkg(
						"/overbad.png");
			}

			if (comboCountImage == null) {
				comboCountImage = ResourceLoader.loadImageFromPkg(
						"/lianzhanshu.png");
			}

			if (timerImage == null) {
				timerImage = ResourceLoader.loadImageFromPkg(
						"/jishitaotuo.png");
			}

			if (livesImage == null) {
				livesImage = ResourceLoader.loadImageFromPkg(
						"/shengyuren.png");
			}

			loadStep = 100;
			return;
		}
	}

	// Reads a list of three-short entries from the map package.
	private short[][] readMapTiles(String path) {
		int i, count;
		byte[] bt;
		String fileName = path.substring(1);

		if ((bt = ResourceLoader.getResourceBytes("/map.pkg", fileName)) == null) {
			new StringBuffer().append("Util.readMapTiles() error: tmpBytes is null!").append(fileName).toString();
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(bt);
		DataInputStream dis      = new DataInputStream(bis);


		short[][] tiles = null;

		try {
			tiles = new short[count = dis.readShort()][3];

			for (i = 0; i < count; i++) {
				tiles[i][0] = dis.readShort();
				tiles[i][1] = dis.readShort();
				tiles[i][2] = dis.readShort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tiles;
	}


	// Reads the whole grid from the map package but keeps only the cells inside rect.
	private short[][] readMapRegion(String path, short[] rect) {
		int width, height;

		byte[] bt;

		String fileName = path.substring(1);

		if ((bt = ResourceLoader.getResourceBytes("/map.pkg", fileName)) == null) {
			new StringBuffer().append(
					"Util.readFdatFile() error: tmpBytes is null!").
					append(fileName).toString();
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(bt);
		DataInputStream dis      = new DataInputStream(bis);

		short[][] tiles = null;
		short minX      = rect[0];

		short maxX      = rect[1];

		short minY      = rect[2];

		short maxY      = rect[3];

		try {
			width = dis.readInt();
			height = dis.readInt();

			dis.readInt();

			// A rect outside the grid or with its bounds reversed gives null.
			if ((minX < 0) || (maxX < minX) || (maxX >= width) || (minY < 0) || (maxY < minY) ||
				(maxY >= height)) {
				return null;
			}

			// The result is indexed [x-minX][y-minY]. For example, rect {2,4,0,1} gives a 3-by-2
			// array.
			tiles = new short[maxX - minX + 1][maxY - minY + 1];

			// Every short in the file is read, even those outside rect, because the stream can
			// only be read forward.
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					short n = dis.readShort();

					if ((x >= minX) && (x <= maxX) && (y >= minY) &&
							(y <= maxY)) {
						tiles[x - minX][y - minY] = n;
					}
				}
			}
		} catch (Exception e) {
			return tiles;
		} catch (Throwable e) {
			return tiles;
		}

		return tiles;
	}

	// Record layout: bytes 0-3 and 4-7 each hold a rank byte and a three-byte value, byte 8 a flag.
	public static final void writeSaveSlot(String path, byte rankIdx,
										   int progress, boolean isBoss, boolean isDifficult) {
		try {
			byte[] panelData;

			// Starts from the stored record when there is one, so the half that is not written
			// keeps its value; otherwise it starts from nine zero bytes.
			if ((panelData = readSaveSlot(path)) == null) {
				panelData = new byte[9];
			}

			// The flag case sets only byte 8 and keeps both progress halves.
			if (isDifficult) {
				panelData[8] = 1;
				ResourceLoader.accessRecordStore( false, panelData, path);

				ResourceLoader.byteBuffer = panelData;
				return;
			}

			if (!isBoss) {
				panelData[0] = rankIdx;
				// Progress is stored as three big-endian bytes. For example, 70000 gives
				// 70000/65536=1, then 4464/256=17, then 4464%256=112. Only 0 to 16777215
				// round-trips.
				panelData[1] = (byte) (progress / (256 * 256));
				panelData[2] = (byte) ((progress % (256 * 256)) / 256);
				panelData[3] = (byte) ((progress % (256 * 256)) % 256);
			} else {
				panelData[4] = rankIdx;
				panelData[5] = (byte) (progress / (256 * 256));
				panelData[6] = (byte) ((progress % (256 * 256)) / 256);
				panelData[7] = (byte) ((progress % (256 * 256)) % 256);
			}

			ResourceLoader.accessRecordStore(false, panelData, path);

			// Keeps the record just written in ResourceLoader.byteBuffer.
			ResourceLoader.byteBuffer = panelData;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Returns the stored record, or null when reading it throws.
	 */
	public static final byte[] readSaveSlot(String path) {
		byte[] bt = null;

		try {
			bt = ResourceLoader.accessRecordStore(true, null, path);
		} catch (Exception e) {}

		return bt;
	}

}
