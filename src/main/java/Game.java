/*
 * Holds the running state of a stage-based game: stage section tables, spawn scripts, enemy asset
 * paths, HUD rectangles, and fixed pools of actors, bullets and effects. The constructor fills
 * every pool once, then calls setState((byte) 6). After that, update is called each tick: it
 * advances the blink counter, refreshes the countdown for timed stages, and dispatches on state to
 * one per-state handler. handlePause saves the current state in lastState and switches to the
 * pause state 5. enterMode and exitMode swap which tile layers act as background and active layer,
 * keyed on the shared mode and subMode fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /**
     * 游戏界面
     */
    /**
     * Supplies width and height for every full-screen clip and bottom-anchored position, so it
     * must be set before any draw method runs.
     */
    /* UI state */
  public GameCanvas canvas;

  /**
   * Selects the handler update runs each tick (0 play, 1 cutscene, 2 setup, 3 return, 4 walk, 5
   * pause input, 6 stage reset, 7 result); any other value makes update do nothing after the
   * timer step.
   */
    /**
     * Chooses the paintScene branch. Value 5 redraws the screen for lastState and then puts the
     * menu on top.
     */
    /**
     * The value 5 hides the corner icon and stops drawBar from running the level-up sequence.
     */
	/**
	 * Starts at 1, but reset sets it to 1 and then calls setState with 6, so after a reset the
	 * value is 6.
	 */
  public byte state = 1;

    // set to skip drawing exactly one frame
  private boolean active = false;

  /**
   * Incremented once per update call, before the state dispatch, so it advances in every state
   * including pause.
   */
    /**
     * Only the low bits are read here: bit 0 alternates frames in paintBushes and paintFlags, and
     * bits 0-1 step paintTrees through four frames.
     */
  public int blinkCounter = 0;

  /**
   * mode indexes the five-entry per-stage tables (layerStart, bufferSizes, bgSpeedX and others)
   * and is copied to canvas.backgroundIndex by enterMode; subMode picks a section within the stage,
   * e.g. mode 1 subMode 5 is the sixth and last row of stageLayout[1].
   */
    /**
     * 游戏模式
     */
    /**
     * Row index into colorPalette (0 to 4); it also shifts the source offsets of the slot sprites
     * and selects the portrait frame and label in drawPlayerPanel.
     */
    // operational mode
	/**
	 * Chooses which two enemy types loadEnemyAssets loads at steps 51 to 75, and sets bottomEdge
	 * to 176 when it is 2.
	 */
  public byte mode = 0;
    /**
     * 子模式(关卡)
     */
	
	/**
	 * Reset to 0 at step 40, so step 100 reads the first row of stageLayout for waveRow.
	 */
  public byte subMode = 0;

    /**
     * Total scrollable width for each mode, used to clamp scrollX and actor x; for example, in
     * mode 0 the right screen edge may not pass 1408.
     */
  static final int[] frameSizes = {1408, 2464, 1408, 1408, 1760};

    /**
     * Top of the vertical band where respawned enemies are placed; bottomEdge is its lower bound,
     * giving the range 112 to 219 with the defaults.
     */
    /**
     * 可活动区域的上边界Y坐标
     */
    /**
     * Static, so every instance draws the blink indicator on this same row. drawLayer's baseY
     * parameter hides this field inside that method.
     */
    // anchored Y baseline for UI elements
	/**
	 * Upper bound for marker y in addMarker; markers are clamped to between baseY + 8 and
	 * bottomEdge - 8.
	 */
  public static int baseY = 112;
    /**
     * 可活动区域的下边界Y坐标
     */
	/**
	 * Step 100 overwrites this with 176 when mode is 2, or with canvas.height otherwise.
	 */
  public int bottomEdge = 220;

    /**
     * 【资源】
     */
  private Image bgImage;
  private Image playerHeadImage;
  private Image bossImage;
  private Image comboRewardImage;
  private Image blinkImage;
    // sprite digits
  private Image digitImage;
  private Image fontImage;
  private Image buttonHintImage;
  private Image backImage;
  private Image comboCountImage;
  private Image effectImage;
  private Image itemImage;
  private Image cursorImage;
    // "time" image
  private Image timerImage;
  private Image livesImage;

    /**
     * Left edge of the camera in world x. followPlayer keeps it between
     * stageLayout[mode][subMode][0] and [1] minus canvas.width, and most spawn positions are
     * measured from it.
     */
    /**
     * Horizontal camera offset. World x minus this value gives screen x for every decorative
     * sprite, and it is also passed to drawScene.
     */
  public int scrollX = 0;
    /**
     * Subtracted from the y of every sprite drawn by drawSprite, drawSprites and drawSigns, so a
     * larger value draws them all higher.
     */
    /**
     * A pixel offset. drawScene adds it to the Y of the
     * foreground image and of the sparse layers, and swayStep swings it between -4 and 4.
     */
  public int swayOffset = 0;
    /**
     * History of recent absolute camera steps, oldest first, that smoothScroll averages to damp
     * sudden jumps.
     */
    /**
     * 【变量】计数器，进入新区段时清零
     */
  public int[] counters = new int[5];

    /* scene */
    // parallax shift for the back layer
  private int layerIndex = 2;
  private short[][] altLayer;
    //地图层
    /**
     * 【地图】各模式地图内容
     */
  private short[][] cellLayer;
  private short[][] caseLayer;
  private short[][] overlayLayer;
    /**
     * 【地图】各模式地图内容
     */
    /**
     * foreLayer and overlayLayer are sparse lists for drawLayer. Each row is {tile row, tile
     * column, tile id}.
     */
  private short[][] foreLayer;
    /**
     * 【地图】各模式地图内容
     */
  private short[][] ceilingLayer;
	/**
	 * The layers below are kept in pairs: activeLayer and overlayLayer are the two that
	 * setLayers switches between stage layers.
	 */
  private short[][] backgroundLayer;
    /**
     * activeLayer and spawnLayer are dense grids for the strip painters, indexed [row][column -
     * range[2]].
     */
  private short[][] activeLayer;
  private short[][] spawnLayer;
  private short[][] collisionLayer;
  private byte swayMode = 0;

  // per stage: one row per section
  public static short[][][] stageLayout = {
      {
          {0, 352, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
          {352, 704, 1, 0, 0, 0, 0, 0, 0, 10, 0, 0},
          {704, 1056, 1, 0, 0, 0, 0, 0, 0, 15, 10, 0},
          {1056, 1408, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0},
      },
      {
          {0, 352, 1, 0, 0, 0, 0, 0, 0, 2, 25, 0},
          {352, 704, 0, 0, 0, 0, 0, 0, 0, 5, 27, 0},
          {704, 1056, 0, 0, 0, 0, 0, 0, 0, 2, 32, 0},
          {1056, 1408, 0, 0, 0, 0, 0, 0, 0, 2, 34, 0},
          {1408, 1760, 0, 0, 0, 0, 0, 0, 0, 3, 36, 0},
          {1760, 2464, 1, 0, 1, 0, 2, 0, 0, 0, 0, 0},
      },
      {
          {0, 352, 1, 0, 0, 0, 0, 0, 0, 2, 39, 0},
          {352, 704, 0, 0, 0, 0, 0, 0, 0, 4, 41, 0},
          {704, 1056, 0, 0, 0, 0, 0, 0, 0, 5, 45, 0},
          {1056, 1408, 0, 0, 1, 0, 3, 0, 0, 0, 0, 0},
      },
      {
          {0, 352, 1, 0, 0, 0, 0, 0, 0, 2, 50, 0},
          {352, 704, 0, 0, 0, 0, 0, 0, 0, 2, 52, 0},
          {704, 1056, 0, 0, 0, 0, 0, 0, 0, 9, 54, 0},
          {1056, 1408, 1, 0, 1, 0, 4, 0, 0, 0, 0, 0},
      },
      {
          {0, 352, 1, 0, 0, 0, 0, 0, 0, 3, 63, 0},
          {352, 704, 0, 0, 0, 0, 0, 0, 0, 2, 66, 0},
          {704, 1056, 0, 0, 0, 0, 0, 0, 0, 6, 68, 0},
          {1056, 1408, 1, 0, 1, 0, 5, 0, 0, 0, 0, 0},
      },
  };

  /**
   * One two-value entry per tile; in the table as given the first value of every entry is 0 and
   * the second ranges over 0, 2, 3 and 4.
   */
  private static byte[][] spawnTable = {{0, 3}, {0, 3}, {0, 0}, {0, 3}, {0, 0}, {0, 3}, {0, 0}, {0, 3}, {0, 0}, {0, 3},
      {0, 3}, {0, 4}, {0, 0}, {0, 4}, {0, 0}, {0, 2}, {0, 0}, {0, 2}, {0, 0}, {0, 2}, {0, 0}, {0, 2}, {0, 0},
      {0, 2}, {0, 0}, {0, 3}, {0, 2}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 3}, {0, 4}, {0, 4}, {0, 4},
      {0, 3}, {0, 3}, {0, 3}, {0, 3}, {0, 4}, {0, 3}, {0, 4}, {0, 4}, {0, 3}, {0, 4}, {0, 4}, {0, 3}, {0, 3},
      {0, 2}, {0, 2}, {0, 2}, {0, 3}, {0, 0}, {0, 4}, {0, 4}, {0, 0}, {0, 4}, {0, 0}, {0, 4}, {0, 0}, {0, 4},
      {0, 0}, {0, 4}, {0, 0}, {0, 3}, {0, 4}, {0, 0}, {0, 3}, {0, 2}, {0, 0}, {0, 3}, {0, 0}, {0, 4}};
    /**
     * Cleared by both advanceSection and startSection on every section change.
     */
  public boolean blinking = false;
    /**
     * Row index into spawnTable for the current wave of a kind 0 section, advanced once a wave's
     * entry has started and comboCounter is zero.
     */
  private int waveRow = 0;
    /**
     * Count of waves finished in a kind 0 section; the section is cleared when it reaches column 9
     * of the stage row.
     */
    /**
     * Reset to 0, together with budget, whenever the section changes.
     */
  private int wavesDone = 0;
    /**
     * Points spent to start kind 0 waves (each costs spawnTable[row][1]); a kind 4 section
     * succeeds once this reaches 30.
     */
    /**
     * Counted up by tick(). The HUD shows 30 - budget in mode 3, subMode 3.
     */
  private int budget = 0;
    /**
     * Count of spawns in a kind 4 section; values 14 and 29 trigger scripted moves of actors[1],
     * and spawning stops at 30.
     */
    /**
     * startSection sets this to 4 in mode 3, in the same step that spawns four sprites.
     */
  private int respawnCount = 0;
  private static byte[][] animTable = {{10, 3}, {3, 3}, {10, 3}, {4, 3}, {10, 3}, {0, 3}, {10, 3}, {2, 1}, {10, 3}, {10, 4},
      {7, 8}, {10, 4}, {8, 8}, {10, 2}, {9, 2}, {10, 2}, {9, 2}, {10, 2}, {9, 2}, {10, 2}, {9, 2}, {10, 2},
      {9, 2}, {10, 2}, {10, 4}, {10, 4}, {10, 4}, {10, 4}, {10, 4}, {10, 4}, {10, 3}, {10, 3}, {10, 4}, {10, 4},
      {10, 4}, {10, 3}, {10, 4}, {10, 3}, {10, 3}, {10, 2}, {10, 2}, {11, 13}, {10, 4}, {4, 3}, {10, 4}, {4, 3},
      {10, 4}, {12, 10}, {10, 4}, {13, 10}, {5, 6}, {10, 3}, {6, 7}, {10, 2}, {5, 5}, {10, 3}, {5, 5}, {10, 4}};
	/**
	 * Indexed by stage; step 100 copies the entry into eventIndex.
	 */
  private final int[] jumpHeights = {0, 23, 32, 40, 50};
    /**
     * 事件表中的当前索引
     */
  private int eventIndex = 0;
  /**
   * One inner array per stage, with one count per section: the row lengths 4, 6, 4, 4, 4 match the
   * section counts of stageLayout.
   */
    /**
     * One entry per mode, indexed by subMode and passed to spawnSprites when a kind 0 section
     * first runs; for example, mode 1, subMode 1 gives 4.
     */
  private static int[][] pathTable = {{0, 3, 3, 0}, {3, 4, 3, 4, 3, 0}, {3, 3, 4, 0}, {2, 3, 4, 0}, {4, 4, 3, 0}};
  /**
   * Rewritten by update only while state is 0 in a timed stage, as a limit minus canvas.playTime;
   * in every other state it keeps its last value.
   */
    /**
     * Milliseconds. drawHud splits it into minutes and seconds; for example 125000 shows as 2 and
     * 5.
     */
  public long timeLeft = 0L;
  /**
   * Limit used for mode 1 subMode 5, e.g. a playTime of 12000 gives timeLeft 38000; timeLimitB
   * below serves mode 2 in the same way.
   */
  private long timeLimitA = 50000L;
  private long timeLimitB = 420000L;
	/**
	 * Indexed by stage; step 100 copies the entry into count.
	 */
  private final int[] levelYOffsets = {0, 6, 10, 13, 17};
  private int count = 0;
  private int tickOffset = 0;

  // spawn script per stage and section
  private short[][][][] waveData = {
      {new short[0][], new short[0][], new short[0][], {{7, 3, 1104, 220, 0, 0, 0}}},
      {new short[0][], new short[0][],
          {{14, 2, 832, 112, 4, 1, 0}, {14, 2, 912, 112, 4, 1, 0}, {14, 2, 784, 160, 1, 6, 0},
              {12, 2, 960, 198, 0, 0, 0}},
          {{14, 3, 1152, 112, 3, 1, 0}, {14, 3, 1168, 166, 4, 1, 0}, {14, 3, 1280, 112, 4, 1, 0},
              {14, 3, 1346, 118, 7, 1, 0}},
          {{14, 4, 1536, 112, 3, 1, 0}, {14, 4, 1680, 112, 3, 1, 0}, {14, 4, 1520, 144, 1, 8, 0},
              {12, 4, 1600, 128, 0, 0, 0}}, new short[0][]},
      {{{13, 0, 0, 112, 4, 4, 0}, {13, 0, 96, 112, 4, 17, 1}, {10, 1, 72, 120, 0, 0, 0}},
          {{13, 1, 400, 112, 4, 20, 0}}, {{13, 2, 752, 112, 4, 20, 1}, {10, 2, 744, 120, 0, 0, 0}},
          {{13, 3, 1104, 112, 4, 23, 0}}},
      {{{8, 0, 96, 126, 0, 0, 0}},
          {{9, 1, 360, 224, 0, 0, 0}, {9, 1, 376, 208, 0, 0, 0}, {9, 1, 392, 192, 0, 0, 0}, {9, 1, 408, 176, 0, 0, 0},
              {9, 1, 424, 160, 0, 0, 0}, {9, 1, 488, 160, 0, 0, 0}, {9, 1, 504, 144, 0, 0, 0}, {9, 1, 520, 128, 0, 0, 0},
              {9, 1, 536, 224, 0, 0, 0}, {9, 1, 552, 208, 0, 0, 0}, {9, 1, 568, 192, 0, 0, 0}, {9, 1, 584, 176, 0, 0, 0},
              {9, 1, 664, 160, 0, 0, 0}, {9, 1, 680, 144, 0, 0, 0}, {9, 1, 696, 128, 0, 0, 0}},
          {{11, 2, 873, 201, 0, 0, 0}}, new short[0][]},
      {new short[0][],
          {{15, 1, 480, 112, 2, 1, 0}, {15, 1, 608, 112, 3, 1, 0}, {15, 1, 528, 144, 2, 1, 0},
              {15, 1, 448, 182, 2, 1, 0}, {15, 1, 576, 182, 3, 1, 0}}, new short[0][], new short[0][]}};

  // maps an enemy kind to its art sheet
    /**
     * Maps an animation id (0 to 16) to one of the nine image sets in the enemy arrays below; for
     * example, id 9 uses set 4, and ids 11, 12 and 13 all use set 5.
     */
    //敌人角色设计
    /**
     * 角色类型到图片资源的索引
     */
	// Maps an actor type to its slot in the enemy resource arrays.
  private byte[] imageIndexMap = {0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 6, 7, 8};
  /**
   * Parallel to the four nine-entry path arrays below, so index k holds the sheet and data for the
   * same enemy set; imageIndexMap values run 0 to 8 and fit these indexes.
   */
    /**
     * These four arrays are indexed by image set (0 to 8) and are always read through
     * imageIndexMap, so an animation id and its images stay matched.
     */
    /**
     * 敌人角色的设计预加载
     */
	/**
	 * The four enemy arrays are parallel and indexed by the values in imageIndexMap (0-8), as are
	 * the four path arrays below.
	 */
  Image[] enemyImages = new Image[9];
    /**
     * This array and the two below are indexed by image slot, the value from imageIndexMap (0..8),
     * so their nine entries line up with enemyImages.
     */
  short[][][] enemyFrames = new short[9][][];
  short[][][] enemyFrameData = new short[9][][];
  short[][] enemyOffsets = new short[9][];
  /**
   * Image paths start with a slash, as in the "/property.png" load in the constructor, while the
   * three data-file arrays below carry bare names; keep all four arrays in the same order.
   */
	/**
	 * Same order as enemyImages; entry i is the sheet for slot i.
	 */
  String[] enemyImagePaths = {
      "/koreaEnemy.png",
      "/chinEnemy.png",
      "/famulusEnemy.png",
      "/military.png",
      "/guard.png",
      "/koreaBoss.png",
      "/professorBoss.png",
      "/mengyi.png",
      "/jack.png"
  };
  String[] enemyDataPaths = {
      "koreaEnemy.pdat",
      "chinEnemy.pdat",
      "famulusEnemy.pdat",
      "military.pdat",
      "guard.pdat",
      "koreaBoss.pdat",
      "professorBoss.pdat",
      "mengyi.pdat",
      "jack.pdat"
  };
  String[] enemyFrameDataPaths = {
      "koreaEnemy.fdat",
      "chinEnemy.fdat",
      "famulusEnemy.fdat",
      "military.fdat",
      "guard.fdat",
      "koreaBoss.fdat",
      "professorBoss.fdat",
      "mengyi.fdat",
      "jack.fdat"
  };
  String[] enemyMaskPaths = {
      "koreaEnemy.mdat",
      "chinEnemy.mdat",
      "famulusEnemy.mdat",
      "military.mdat",
      "guard.mdat",
      "koreaBoss.mdat",
      "professorBoss.mdat",
      "mengyi.mdat",
      "jack.mdat"
  };

	/**
	 * The effect and shadow resources below are loaded only while null, so they are kept across
	 * every later stage load.
	 */
  private short[][] boxTable;
  private short[][] collisionMap;
  private short[] effectPalette;
  private Image ammoImage;
    /**
     * Passed after bgImage to boss.start when a mode 1 section begins.
     */
  private Image bulletImage;
  private short[] bulletRow;
  private Image propertyImage;

  /**
   * Always holds eight non-null entries after construction: slot 0 is a BattleActor, slot 1 an
   * Enemy, slots 2 to 7 Creatures.
   */
    /**
     * Slot 0 is cast to BattleActor and slot 1 to Enemy; slots 2 to 7 are cast to Creature in the
     * cleanup loops, so they must hold Creature objects.
     */
    /**
     * 【角色】各角色
     */
    /**
     * Eight slots. startSetup dereferences slots 1 to 7 unconditionally, so those must be filled
     * before it runs.
     */
  public Sprite[] actors = new Sprite[8];
    /**
     * followPlayer tracks its x; event types 2 and 9 place objects relative to its x and y.
     */
  public BattleActor hero;
  /**
   * Bullet and effect pools are allocated in full in the constructor, so the pool sizes of 30 and
   * 20 are fixed for the life of the game.
   */
    /**
     * 各机关的容器
     */
  public Actor[] bullets = new Actor[30];
    /**
     * Pool of 20 animators. An entry whose done is true is free to be restarted.
     */
  public FrameAnimator[] effects = new FrameAnimator[20];
    /**
     * startSection creates a new instance each time a mode 1 section starts.
     */
  public PlaneSprite boss;
  /**
   * One row of three ints for each actor, bullet and effect plus one extra row: 8 + 30 + 20 + 1
   * gives 59 rows.
   */
    /**
     * Draw queue. Each row is {sort key Y, kind (0 actor, 1 bullet, 2 effect, 3 boss), pool
     * index}. buildDrawQueue writes one row per live entry, so it must hold up to 8 + 30 + 20 + 1
     * = 59 rows.
     */
  private int[][] actorTimers;
  private int drawCount = 0;
	/**
	 * Copied into heroLives at step 40 of each load.
	 */
  private static byte defaultHeroLives = 2;
  /**
   * Copied from the static defaultHeroLives at construction, so changing defaultHeroLives later affects only
   * Game objects built afterwards.
   */
    /**
     * Frame countdown used while hero.enabled is set: each such frame decrements it, and at zero
     * updatePlay() calls setState(4) and skips all section logic.
     */
    /**
     * Printed after " X " in the hero panel label.
     */
	/**
	 * Starts from defaultHeroLives, and reset copies defaultHeroLives back into it.
	 */
  private byte heroLives = Game.defaultHeroLives;
    /**
     * -1 means nothing is selected. drawHud flashes a unit slot only for indices 1 to 7.
     */
  public int selectedIndex = -1;
    /**
     * Each image pair is used back and forth: bgIndex picks the current back buffer and fgIndex the
     * current foreground buffer, while the other image holds the previous frame to copy from.
     */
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
  private int fgIndex = 0;
    /**
     * When true, the next drawScene rebuilds both buffers from scratch instead of scrolling them.
     */
  public boolean needsRedraw = true;
  private int bgWidth = 0;
  private int bgHeight = 0;
  private int fgWidth = 0;
  private int fgHeight = 0;
	/**
	 * Number of 16-pixel tiles in one row of bgImage, set at step 10; drawTile needs it to turn a
	 * tile number into sheet coordinates.
	 */
  private int tileColumns;
    // ARGB fill colour and RGB border colour of the dialogue box, per mode
  private final int[][] colorPalette = {
      {-1299119100, -2190581},
      {-1305181745, -3755980},
      {-1305181745, -3755980},
      {-1299119100, -2190581},
      {-1305181745, -3755980}
  };
    /**
     * Kind 2 exit sequence flags: isExiting starts the fast pan to the right bound, isBossDead
     * starts the pan back, and exitReady marks the hero centred so the section can finish.
     */
    //关卡逻辑控制
  private boolean exitReady = false;
    /**
     * This flag and the two around it are reset together whenever a mode 1 section starts and the
     * boss is recreated.
     */
  private boolean isBossDead = false;
    /**
     * While set, updateUnits freezes bullets, effects and (outside mode 0, subMode 0) actors.
     */
  private boolean isExiting = false;
  public boolean isFinished = false;
    /**
     * Step counter of runEntrance; each step waits for its own condition and then increments it.
     */
    /**
     * In mode 0, subMode 0, actor 0 is updated only while this is below 3 or above 27.
     */
  private int entranceStep = 0;
    /**
     * World points used by event type 11, which starts one idle bullet on each. Within each group,
     * y drops by 16 as x grows by 16.
     */
  private final int[][] platformPositions = {{400, 208}, {416, 192}, {432, 176}, {448, 160}, {464, 144}, {480, 208}, {496, 192},
      {512, 176}, {528, 160}, {544, 144}, {608, 176}, {624, 160}, {640, 144}};
    /**
     * Seven world points used by event type 6. Each point gets object type 3 or 4 at random.
     */
  private final int[][] coinPositions = {{408, 192}, {520, 144}, {504, 192}, {568, 144}, {616, 192}, {424, 144}, {656, 144}};
  /**
   * Each row lists three of the four values 22, 38, 54, 70 and leaves one out: row 0 omits 70, row
   * 1 omits 54, row 2 omits 38, row 3 omits 22.
   */
    /**
     * Four rows of three vertical offsets added to baseY. Event types 0, 1, 3 and 4 pick a row at
     * random and index it with eventCount, so their count must not exceed 3. Example: row 1 with
     * baseY 112 gives y = 134, 150, 182.
     */
  private final int[][] jumpPattern = {{22, 38, 54}, {22, 38, 70}, {22, 54, 70}, {38, 54, 70}};
    /**
     * Set to the spawned count by spawnEvent, except for type 10, and lowered by one through
     * decrementPending.
     */
  private int comboCounter = 0;
  private int resultBonus = 0;
  private int resultStreak = 0;
    /**
     * Start positions for paintResult's slide-in. Per its drawImage calls, targetY serves as an x
     * coordinate and homeX as a y, and groundY/edgeY and endX/targetX are the right-edge x and the
     * y of the two numbers.
     */
  private int offsetX = -63;
  private int offsetY = 59;
  private int startX = -48;
  private int startY = 100;
  private int endX = 192;
  private int targetX = 100;
  private int targetY = -48;
  private int homeX = 122;
  private int groundY = 208;
  private int edgeY = 124;
  /**
   * The single four-value arrays in this group hold x, y, width and height, e.g. buttonRect is 16
   * by 32 at (96, 64); each matching plural table holds only two-value x, y positions.
   */
    //UI==========
    /**
     * Source rectangle {x, y, w, h} in bgImage of the tile that drawSigns stacks; iconRects lists
     * each sign's world {x, bottom y}.
     */
  private static short[] hudOffsets = {0, 176, 24, 20};
  private static short[][] iconRects = {{448, 80}, {1184, 80}, {1632, 80}};
    /**
     * Each {x, y, w, h} frame below goes with a list of world {x, y} anchors in paintHills or
     * paintFlags; the anchor y is the sprite's bottom edge, because the draw helpers subtract the
     * frame height.
     */
  private static short[] buttonRect = {96, 64, 16, 32};
  private static short[][] buttonRects = {{48, 112}, {112, 112}, {1088, 112}, {1152, 112},
      {64, 112}, {128, 112}, {1104, 112}, {1168, 112}};
  private static short[] hudRect = {48, 112, 48, 16};
  private static short[][] hudRects = {{256, 112}, {848, 112}, {912, 112}};
  private static short[] panelRect = {48, 112, 48, 48};
  private static short[][] panelRects = {{192, 112}, {224, 112}, {208, 80}, {864, 112}, {896, 112}};
  private static short[] menuRect = {0, 112, 48, 16};
  private static short[][] menuRects = {{384, 112}, {448, 112}, {656, 112}, {688, 112}, {720, 112}};
  private static short[] titleRect = {0, 112, 48, 48};
  private static short[][] titleRects = {{416, 112}};
  private static short[] gaugeRect = {64, 64, 24, 48};
  private static short[][] gaugeRects = {{272, 220}, {528, 220}, {768, 220}, {1296, 220}};
  private static short[] barRect = {96, 128, 16, 16};
  private static short[][] barRects = {{274, 198}, {530, 198}, {770, 198}, {1298, 198}};
    /**
     * Four 10x10 animation frames for paintTrees. The six labelRects anchors line up one to one
     * with the six flagTable entries, which pick forward or reversed frame order.
     */
  private static short[][] digitRects = {{88, 96, 10, 10}, {98, 96, 10, 10}, {108, 96, 10, 10}, {118, 96, 10, 10}};
  private static short[][] labelRects = {{33, 189}, {289, 189}, {337, 189}, {689, 189}, {993, 189}, {1041, 189}};
    /**
     * Two frames that paintBushes alternates at every markerRects anchor.
     */
  private static short[][] boxRects = {{48, 160, 32, 16}, {80, 160, 32, 16}};
  private static short[][] markerRects = {{112, 48}, {256, 48}, {288, 48}};
  private static byte[] flagTable = {0, 0, 1, 0, 0, 1};
    /**
     * Kept between calls, so paintHedge's shape choice goes on from the previous hedge. With four
     * hedges per frame it runs 0,1,2,0 and then 1,2,0,1, so the pattern shifts by one each frame.
     */
  private byte hedgeShape = 0;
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
    // drives the phase state machine of the screens below
  private int phase = 0;
    /**
     * heroPanelX and heroPanelY are passed as the x and bottom y of the hero panel.
     */
  private int heroPanelX;
  private int heroPanelY;
    /**
     * Where drawHud places the selected unit's slot.
     */
  private int rightBound = 136;
  private int bottomBound = 199;
    /**
     * barLeft and barY anchor the sprite slots drawn in phases 3 to 11.
     */
  private int barLeft = 0;
  private int barY = 0;
  /**
   * Seven angles from 0 down to -270 in steps of -45.
   */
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
  private int dialogueY = 146;
    /**
     * Seventy rows. Cutscene phase 1 moves column 0 of each row right by a random step and waits
     * until every row has passed the canvas width.
     */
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
     * Counts the frames of the selected-unit flash, 0 to 7.
     */
  private int bonusScore = 0;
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
  private int labelY = 0;
  private int slideX = 0;
  private int slideY = 0;
  private int introX = 0;
  private int introY = 0;
  private int fadeColor = 0;
    /**
     * Grows to shrink the wipe. At 16 the squares of pattern 0 vanish.
     */
  private int countdown;
    /**
     * Prompt state for the entrance: confirmIndex chooses which keys handleInput accepts, and
     * runEntrance waits until isConfirm is cleared.
     */
  private boolean isReady;
    /**
     * Selects the wipe pattern, 0 to 2. Any other value makes drawWipe paint nothing.
     */
  int randomPhase;
  private int backX;
  private int backY;
    /**
     * Static ticks for the loading animation, kept across instances.
     */
  private static int animTick2 = 0;
  private static int cachedStage = 0;
	/**
	 * Copied into lives at step 40.
	 */
  public static byte defaultLives = 6;
    /**
     * Stock of life pickups. spawnHit uses one for each life item it creates and stops giving them
     * at 0.
     */
  private byte lives;
  private int paintedCameraX;
  private int paintedBackCameraX;
    /**
     * Scroll state for drawScene. The painted pair holds the tile columns the buffers were last
     * painted for, so drawScene can tell how far the view has moved.
     */
  private int cameraX;
  private int backCameraX;
  private int cameraEndX;
  private int backCameraEndX;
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
    // loading progress bar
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
     * All four are indexed by sceneIndex in drawScene. bgSpeedX and bgSpeedY are negated into the
     * Y origin of the back and foreground strips, hitboxHeights is the Y of the foreground image,
     * and animOffsets raises overlayLayer.
     */
  private final int[] bgSpeedX;
  private final int[] bgSpeedY;
  private final int[] hitboxHeights;
  private final int[] animOffsets;
	/**
	 * Indexed by stage; gives the layerIndex that step 38 starts from.
	 */
  private final int[] layerStart;
  private int bossHealth;
  private String[] labels;
  private int scrollDelta;
    /**
     * Speaker index into angleTable and speakerNames: 0 and 1 put the portrait on the left, 6
     * shows no portrait and centres the text, and other values put it on the right.
     */
  private int speakerIndex;
  private String[] optionLabels;
  // state to return to after a pause resumes
  public byte lastState;
    /**
     * The popup is centred horizontally on menuX, and its first option row is at menuY.
     */
  private int menuX;
  private int menuY;
    // menu/selection state
  private int pauseIndex;
	// each slot: {in use, x, y}
  private short[][] slotData;
	/**
	 * Its four values go, in order, into the source arguments of ResourceLoader.drawTransformed for every
	 * visible marker.
	 */
  private final int[] windowRect;
	// draw positions of the counter: tens x, ones x, label x, y
  private static final int[][] bossRects = {{-14, -2, 46, 50}, {-14, -2, 30, 50}, {7, 14, 30, 50}};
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
  private final int[] offsetE;
  private final int[] offsetD;
  private int moveTimer;
    /**
     * Slot chosen during the confirmIndex 0 prompt, or -1 for none; directionUsed marks slots left
     * behind so they can't be chosen again.
     */
  private int hoveredSlot;
	/**
	 * One flag per hint in case 0 of drawSelectionItems. When all four are set, they are cleared
	 * together and isConfirm drops to false.
	 */
  private boolean[] directionUsed;
  private boolean[] defeatedFlags;

  private static short[][][] hitBoxTable = {
      {{0, 6, 0, 32}, {7, 13, 0, 87}},
      {{1, 5, 0, 54}, {5, 14, 0, 153}},
      {{0, 6, 0, 87}, {7, 13, 0, 87}},
      {{0, 6, 0, 32}, {7, 13, 0, 87}},
      {{0, 6, 0, 32}, {6, 13, 0, 87}},
      {{0, 6, 66, 87}, {0, 0, 0, 0}},
  };

  /**
   * Fields assigned before the actor loop are already set when BattleActor, Enemy and Creature
   * receive this; propertyImage and the bullet and effect pools are still null at that point.
   */
  public Game(GameCanvas canvas) {
    int[] cornerXs = {0, 176, 176, 0};
    int[] cornerYs = {0, 0, 208, 208};
    countdown = 20;
    isReady = false;
    // Gives 0, 1 or 2.
    randomPhase = ResourceLoader.nextPositiveInt() % 3;
    backX = 0;
    backY = 0;
    // Lives start at the literal 6 here, not read from defaultLives.
    lives = 6;
    paintedCameraX = -1;
    paintedBackCameraX = -1;
    // Mutable 16 by 16 image with its own Graphics, so drawing can be done off screen into it.
    backBufferImage = Image.createImage(16, 16);
    backBufferGraphics = backBufferImage.getGraphics();
    isDirty = false;
    loadStep = 0;
    // Five per-stage tables indexed by mode; layerStart is read by enterMode, which gives
    // layerIndex 2 for modes 0 and 4.
    bufferSizes = new int[][]{{112, 112}, {80, 160}, {112, 112}, {112, 112}, {112, 128}};
    bgSpeedX = new int[]{0, 16, 0, 0, 0};
    bgSpeedY = new int[]{112, 80, 112, 112, 96};
    hitboxHeights = new int[]{112, 64, 112, 112, 96};
    animOffsets = new int[]{0, 16, 0, 0, 0};
    layerStart = new int[]{2, 2, 0, 2, 2};
    lastState = -1;
    pauseIndex = 0;
    // 21 rows of three shorts, all zero until filled.
    slotData = new short[21][3];
    windowRect = new int[]{96, 0, 16, 16};
    pageIndex = 0;
    pageCount = 0;
    isConfirm = false;
    confirmIndex = 0;
    heartRect = new int[]{48, 0, 16, 16};
    starRect = new int[]{16, 0, 16, 16};
    coinRect = new int[]{32, 0, 16, 16};
    keyHistory = new int[]{0, 0, 16, 16};
    timerRect = new int[]{64, 0, 16, 16};
    mapRect = new int[]{80, 0, 16, 16};
    lockRect = new int[]{96, 0, 16, 16};
    offsetA = new int[]{-8, -112};
    offsetB = new int[]{-23, -104};
    offsetC = new int[]{6, -104};
    offsetE = new int[]{-8, -94};
    offsetD = new int[]{-8, -95};
    moveTimer = 0;
    hoveredSlot = -1;
    directionUsed = new boolean[]{false, false, false, false};
    defeatedFlags = new boolean[]{false, false, false};
    // The actors built in the loop below receive the constructor's canvas parameter directly, so
    // they do not depend on this assignment happening first.
    this.canvas = canvas;
    // slot 0 is the player, slot 1 the lead enemy, the rest generic creatures
    for (int i = 0; i < actors.length; i++) {
      if (i == 0) {
        actors[i] = new BattleActor(canvas, this);
      } else if (i == 1) {
        actors[i] = new Enemy(canvas, this);
      } else {
        actors[i] = new Creature(canvas, this);
      }
    }

    // Set through a static call before any FrameAnimator is built, so the sheet belongs to the
    // class rather than to each of the twenty animators.
    propertyImage = ResourceLoader.loadImageFromPkg("/property.png");
    FrameAnimator.setImage(propertyImage);

    for (int i = 0; i < effects.length; i++) {
      effects[i] = new FrameAnimator(this);
    }

    for (int i = 0; i < bullets.length; i++) {
      bullets[i] = new Actor(this);
    }

    for (int i = 0; i < counters.length; i++) {
      counters[i] = 0;
    }

    // Sized from the three pools, so it has to stay after they are allocated if their lengths
    // change.
    actorTimers = new int[actors.length + bullets.length + effects.length + 1][3];

    // Last step of construction; 6 is the state update routes to resetStage.
    setState((byte) 6);
  }

  public final void handlePause() {
    // pause key mid-stage: remember the current state and open the pause screen
    if (GameCanvas.isJustPressed(131072)) {
      // Ignored during reset (6), setup (2), walk phase 3 (4 with phase 3) and an open pause (5);
      // skipping state 5 keeps a second press from overwriting lastState with 5.
      if (state == 6 || state == 2
          || state == 4 && phase == 3
          || state == 5) {
        return;
      }
      // The current player is stopped before lastState is saved and the state changes.
      canvas.stopCurrentPlayer();
      lastState = state;
      setState((byte) 5);
      // Clears input so the same pause press is not read again by the pause handler on the next
      // tick.
      GameCanvas.resetInput();
    }
  }

  /**
   * Only mode 0 or mode 4 at subMode 3 swap layers: the loaded backgroundLayer becomes the active
   * layer again and caseLayer the overlayLayer. Every call forces a redraw and resets the canvas background scroll to 0;
   * next is not read.
   */
  public final void enterMode(byte next) {
    if (mode == 0 && subMode == 3 || mode == 4 && subMode == 3) {
      activeLayer = backgroundLayer;
      overlayLayer = caseLayer;
      layerIndex = layerStart[mode];
    }
    needsRedraw = true;
    canvas.backgroundIndex = mode;
    canvas.bgScroll = 0;
  }

  /**
   * Mode 0 subMode 3 makes foreLayer the active layer and clears the overlay, while mode 4
   * subMode 3 clears the active layer and uses ceilingLayer as the overlay; both set layerIndex to 0. Other mode
   * and subMode pairs only force a redraw.
   */
  public final void exitMode(byte prev) {
    if (mode == 0) {
      if (subMode == 3) {
        activeLayer = foreLayer;
        overlayLayer = (short[][]) null;
        layerIndex = 0;
      }
    } else if (mode == 4 && subMode == 3) {
      activeLayer = (short[][]) null;
      overlayLayer = ceilingLayer;
      layerIndex = 0;
    }
    needsRedraw = true;
  }

  public final void update() {
    if (++blinkCounter > Integer.MAX_VALUE) {
      blinkCounter = 0;
    }

    // timed stages count down from their limit
    if (state == 0 && (mode == 2 || mode == 1 && subMode == 5)) {
      // While the boss still has energy, timeLeft follows the limit; once energy reaches 0 it
      // stays at its last value. boss must be set whenever state is 0 in mode 1 subMode 5.
      if (mode == 1 && subMode == 5) {
        if (boss.energy > 0) {
          timeLeft = timeLimitA - canvas.playTime;
        }
      } else {
        // Mode 2 always counts down from timeLimitB, e.g. a playTime of 400000 leaves 20000.
        timeLeft = timeLimitB - canvas.playTime;
      }
    }

    // Exactly one handler runs per tick; state 7 ends the switch with break rather than return,
    // but nothing follows the switch, so the result is the same.
    switch (state) {
      case 0:
        updatePlay();
        return;
      case 1:
        updateCutscene();
        return;
      case 2:
        startSetup();
        return;
      case 3:
        updateReturn();
        return;
      case 4:
        updateWalk();
        return;
      case 5:
        updatePause();
        return;
      case 6:
        resetStage();
        return;
      case 7:
        updateResult();
        break;
      default:
        break;
    }
  }

  /**
   * Rebuilds the draw queue on every tick of the result screen, then once more on the tick it is
   * left.
   */
  private void updateResult() {
    buildDrawQueue();
    // a key press leaves the result screen once it has settled
    if ((GameCanvas.isJustPressed(65536) || GameCanvas.isJustPressed(32)) && phase == 3) {
      buildDrawQueue();
      // Leaves for the play state with isExiting set, so the next update call sees the exit flag.
      setState((byte) 0);
      isExiting = true;
      GameCanvas.resetInput();
      // Clears the input and the held select flag so the key that closed the result screen does
      // not also act in state 0.
      GameCanvas.selectHeld = false;
    }
  }

/*
 * Runs the per-frame stage logic: updatePlay() picks a behaviour from the current row
 * stageLayout[mode][subMode], steps spawns and win or lose checks, and smoothScroll() moves the
 * camera scrollX to match. Column 6 of that row selects the section kind, column 11 marks it
 * cleared, and columns 0 and 1 bound the camera. While mode and subMode are both 0, updatePlay() hands
 * the frame to runEntrance(), a scripted sequence that pans the camera, places actors and waits on
 * prompts checked by handleInput(). Every frame in either path calls updateUnits() before
 * buildDrawQueue(), so drawing always sees this frame's moves.
 */


    /**
     * A cleared section (column 11 set) runs the hand-off branch at the end instead of the section
     * logic, while the blinking checks just below run either way.
     */
    private void updatePlay() {
        if (mode == 0 && subMode == 0) {
            runEntrance();
            return;
        }

        // Runs on every frame outside the entrance, before the hero countdown can return early.
        swayStep(swayMode);

        // While the hero is enabled, the section logic pauses and heroLives counts down; at zero
        // the frame is drawn and the state moves to 4.
        if (hero.enabled) {
            if (heroLives == 0) {
                setState((byte) 4);
                buildDrawQueue();
                return;
            } else {
                heroLives--;
                hero.setAnim((byte) 0, (byte) 1);
            }
        }

        // Units move first, then the draw queue is built, and then the camera catches up to the
        // new hero position.
        updateUnits();
        buildDrawQueue();
        smoothScroll();

        if (blinking) {
            // These timeout and success checks repeat the kind 0 (mode 2) and kind 3 checks below,
            // but here they fire even after the section is marked cleared, as long as blinking is
            // set.
            if ((stageLayout[mode][subMode][6] == 0) && mode == 2 && timeLeft <= 0) {
                setState((byte) 4);
                return;
            }
            if (stageLayout[mode][subMode][6] == 3) {
                if (timeLeft <= 0) {
                    setState((byte) 4);
                    return;
                }
                // Kind 3 succeeds when actors 2 to 5 are all enabled and the hero is within 112
                // pixels of the section's right bound, column 1.
                if (actors[2].enabled && actors[3].enabled && actors[4].enabled && actors[5].enabled
                        && hero.x > stageLayout[mode][subMode][1] - 112) {
                    setState((byte) 7);
                    stageLayout[mode][subMode][11] = 1;
                    canvas.playSound(6, 1);
                    return;
                }
            }
        }
        if (stageLayout[mode][subMode][11] == 0) {
            // Column 2 requests a one-time setState(1) on entering the section, and column 3
            // records that it happened, so it fires once per section.
            if (stageLayout[mode][subMode][2] == 1 && (stageLayout[mode][subMode][3] == 0)) {
                setState((byte) 1);
                stageLayout[mode][subMode][3] = 1;
                return;
            }
            if (stageLayout[mode][subMode][6] == 0) {
                if (mode == 2 && timeLeft <= 0) {
                    setState((byte) 4);
                    return;
                }
                // Column 8 makes the initial spawnSprites call happen only once per section.
                if (stageLayout[mode][subMode][8] == 0) {
                    spawnSprites(pathTable[mode][subMode]);
                    stageLayout[mode][subMode][8] = 1;
                } else {
                    // A wave entry with flag 0 waits until budget covers its cost in column 1,
                    // then pays it and sets the flag.
                    if (spawnTable[waveRow][0] == 0) {

                        if (budget >= spawnTable[waveRow][1]) {
                            budget -= spawnTable[waveRow][1];
                            spawnTable[waveRow][0] = 1;
                        }
                    } else {
                        // A started wave moves on only once comboCounter is zero; for example,
                        // with column 9 equal to 3, spawnEvent runs after waves 1 and 2, and the
                        // third completion clears the section.
                        if (comboCounter == 0) {
                            waveRow++;
                            wavesDone++;
                            if (wavesDone >= stageLayout[mode][subMode][9])
                                stageLayout[mode][subMode][11] = 1;
                            else
                                spawnEvent();
                        }
                    }
                }
            } else if (stageLayout[mode][subMode][6] == 1 || stageLayout[mode][subMode][6] == 5) {
                // The enemy in slot 1 has been defeated: every creature gets tag -1, and any
                // creature that isn't enabled and whose priority isn't 4, 5 or 6 is switched to
                // animation 4.
                if (((Enemy) actors[1]).defeated) {
                    if (isFinished)
                        isFinished = false;
                    byte layer = 0;
                    for (var i = 2; i < actors.length; i++) {
                        Creature cre = (Creature) actors[i];
                        layer = cre.priority;
                        cre.tag = -1;
                        if (!cre.enabled && layer != 6 && layer != 5 && layer != 4) {
                            cre.setAnim((byte) 4, cre.direction);
                        }
                    }
                    // The section ends only on a frame where every slot from 2 up is enabled;
                    // until then this branch returns each frame without respawning.
                    var done = true;
                    for (var i = 2; i < actors.length; i++) {
                        if (!actors[i].enabled) {
                            done = false;
                        }
                    }
                    if (done == true) {
                        ((BattleActor) actors[0]).addProgress(((Enemy) actors[1]).scoreValue);
                        setState((byte) 7);
                        stageLayout[mode][subMode][11] = 1;
                        canvas.playSound(6, 1);
                    }
                    return;
                } else {
                    // While actors[1].tag is positive, enabled creatures in slots 2 to 4 only are
                    // sent back in with a random id (0 or 1 in mode 0, 5 or 6 otherwise).
                    if (actors[1].tag > 0) {
                        for (var i = 2; i < 5; i++) {
                            if (actors[i] != null && actors[i].enabled) {
                                int rand1 = ResourceLoader.nextPositiveInt() % 2;
                                int frame = 0;
                                if (mode == 0) {
                                    frame = rand1 == 0 ? 0 : 1;
                                } else {
                                    frame = rand1 == 0 ? 5 : 6;
                                }
                                byte tag = 0;
                                byte dir = 1;
                                // Both branches set tag to 0; only dir varies, and dir 0 enters
                                // from the right at scrollX + 186 while dir 1 enters from the left
                                // at scrollX - 10.
                                var rand = (ResourceLoader.nextPositiveInt() % 2);
                                if (rand == 0) {
                                    tag = 0;
                                    dir = 1;
                                } else {
                                    tag = 0;
                                    dir = 0;
                                }
                                // y lies in [baseY, bottomEdge); with 112 and 220 that is 112 to
                                // 219.
                                var value = baseY + (ResourceLoader.nextPositiveInt())
                                        % (bottomEdge - baseY);
                                actors[i].animate(
                                        (byte) frame,
                                        enemyImages[imageIndexMap[frame]],
                                        enemyFrameData[imageIndexMap[frame]],
                                        enemyFrames[imageIndexMap[frame]],
                                        enemyOffsets[imageIndexMap[frame]],
                                        (byte) tag,
                                        (byte) dir,
                                        scrollX + (dir == 0 ? 176 + 10 : -10),
                                        value);
                            }
                        }
                    } else {
                        if (!isFinished) {
                            isFinished = true;
                        }
                    }
                }
            } else if (stageLayout[mode][subMode][6] == 2) {
                // While time remains, the section fails as soon as the boss becomes inactive.
                if (timeLeft > 0) {
                    if (boss.inactive) {
                        setState((byte) 4);
                        return;
                    }
                    // Enabled creatures are sent back in from the left with id 9, 7 or 8.
                    for (var i = 2; i < actors.length; i++) {
                        if (actors[i].enabled) {
                            int rand1 = ResourceLoader.nextPositiveInt() % 3;
                            int frame = 9;
                            if (rand1 == 0) {
                                frame = 9;
                            } else if (rand1 == 1) {
                                frame = 7;
                            } else if (rand1 == 2) {
                                frame = 8;
                            }
                            // With the defaults, b is 98, so y runs from 112 + 5 = 117 up to 112 +
                            // 97 + 5 = 214, which keeps a margin inside the band.
                            var b = (bottomEdge - baseY - 10);
                            var value = (ResourceLoader.nextPositiveInt())
                                    % b + 5;
                            actors[i].animate(
                                    (byte) frame,
                                    enemyImages[imageIndexMap[frame]],
                                    enemyFrameData[imageIndexMap[frame]],
                                    enemyFrames[imageIndexMap[frame]],
                                    enemyOffsets[imageIndexMap[frame]],
                                    (byte) 0,
                                    (byte) 1,
                                    scrollX - 10,
                                    baseY + value);
                        }
                    }
                } else {
                    // exitReady is set by smoothScroll once the camera has panned back to the
                    // hero; only then does the cleanup and finish check run.
                    if (exitReady) {
                        if (isExiting)
                            isExiting = false;
                        hero.setAnim((byte) 14, hero.direction);
                        byte layer = 0;
                        for (var i = 2; i < actors.length; i++) {
                            Creature cre = (Creature) actors[i];
                            layer = cre.priority;
                            cre.tag = -1;
                            if (!cre.enabled && layer != 6 && layer != 5 && layer != 4) {
                                cre.setAnim((byte) 4, cre.direction);
                            }
                        }

                        var done = true;
                        for (var i = 2; i < actors.length; i++) {
                            if (!actors[i].enabled) {
                                done = false;
                            }
                        }
                        if (done == true) {
                            setState((byte) 7);
                            stageLayout[mode][subMode][11] = 1;
                            exitReady = false;
                            isExiting = false;
                            canvas.playSound(6, 1);
                        }
                    } else {
                        // This runs once when time runs out: it starts the exit pan in
                        // smoothScroll and resets every creature to animation 0 on layer 0.
                        if (!isExiting) {
                            isExiting = true;
                            hero.setAnim((byte) 1, hero.direction);
                            for (var i = 2; i < actors.length; i++) {
                                actors[i].setAnim((byte) 0, actors[i].direction);
                                actors[i].layer = 0;
                            }
                        }
                    }
                }
            } else if (stageLayout[mode][subMode][6] == 3) {
                if (timeLeft <= 0) {
                    setState((byte) 4);
                    return;
                }
                if (actors[2].enabled && actors[3].enabled && actors[4].enabled && actors[5].enabled
                        && hero.x > stageLayout[mode][subMode][1] - 112) {
                    setState((byte) 7);
                    stageLayout[mode][subMode][11] = 1;
                    canvas.playSound(6, 1);
                    return;
                }
            }
            else if (stageLayout[mode][subMode][6] == 4) {
                // At 30 points the section waits until actors[1] is enabled before it succeeds;
                // until then it does nothing else.
                if (budget >= 30) {
                    if (actors[1].enabled) {
                        setState((byte) 7);
                        stageLayout[mode][subMode][11] = 1;
                        canvas.playSound(6, 1);
                        return;
                    }
                    return;
                }
                if (respawnCount >= 30) {
                    return;
                }
                // At counts 14 and 29, actors[1] gets a scripted animation (12, then 13) from off
                // the right edge; if it isn't enabled, the count doesn't advance, so spawning
                // waits for it.
                if (respawnCount == 14) {
                    if (actors[1] == null || !actors[1].enabled) {
                        return;
                    }
                    var idx = 12;
                    actors[1].animate(
                            (byte) idx,
                            enemyImages[imageIndexMap[11]],
                            enemyFrameData[imageIndexMap[11]],
                            enemyFrames[imageIndexMap[11]],
                            enemyOffsets[imageIndexMap[11]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 10,
                            130);
                    respawnCount++;
                } else if (respawnCount == 29) {
                    if (actors[1] == null || !actors[1].enabled) {
                        return;
                    }
                    var idx = 13;
                    actors[1].animate(
                            (byte) idx,
                            enemyImages[imageIndexMap[11]],
                            enemyFrameData[imageIndexMap[11]],
                            enemyFrames[imageIndexMap[11]],
                            enemyOffsets[imageIndexMap[11]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 10,
                            130);
                    respawnCount++;
                } else {
                    // Each enabled creature is respawned, and every respawn adds one to
                    // respawnCount, so one frame can add several.
                    for (var i = 2; i < actors.length; i++) {
                        if (actors[i] == null || !actors[i].enabled) {
                            continue;
                        }
                        int rand = ResourceLoader.nextPositiveInt() % 3;
                        int idx = 4;
                        if (rand == 0) {
                            idx = 2;
                        } else if (rand == 1) {
                            idx = 3;
                        }
                        // The spawn band is 64 pixels deep in mode 2 and 80 otherwise, measured
                        // down from baseY.
                        var b = mode == 2 ? 64 : 80;
                        int rand1 = (ResourceLoader.nextPositiveInt() % b);
                        byte dir = 1;
                        var rand2 = (ResourceLoader.nextPositiveInt() % 2);
                        int x = scrollX - 10;
                        if (rand2 == 0) {
                            x = scrollX - 10;
                            dir = 1;
                        } else {
                            x = scrollX + 176 + 10;
                            dir = 0;
                        }
                        actors[i].animate(
                                (byte) idx,
                                enemyImages[imageIndexMap[idx]],
                                enemyFrameData[imageIndexMap[idx]],
                                enemyFrames[imageIndexMap[idx]],
                                enemyOffsets[imageIndexMap[idx]],
                                (byte) 0,
                                (byte) dir,
                                x,
                                baseY + rand1);
                        respawnCount++;
                    }
                }
            }
        } else {

            // Columns 4 and 5 work like 2 and 3 but for leaving a cleared section: one setState(1)
            // per section.
            if (stageLayout[mode][subMode][4] == 1 && (stageLayout[mode][subMode][5] == 0)) {
                setState((byte) 1);
                stageLayout[mode][subMode][5] = 1;
                return;
            }
            if (stageLayout[mode][subMode][6] == 0) {
                // Kind 0 sets blinking once after clearing, places traps and launches the
                // projectile; smoothScroll then lets the hero walk toward the next section.
                if (!blinking) {
                    blinking = true;
                    placeTraps(false);
                    launchProjectile();
                }
            } else if (stageLayout[mode][subMode][6] == 1 || stageLayout[mode][subMode][6] == 2
                    || stageLayout[mode][subMode][6] == 3 || stageLayout[mode][subMode][6] == 4) {

                if (mode == 0) {
                    actors[1].enabled = true;
                }
                setState((byte) 2);

            } else if (stageLayout[mode][subMode][6] == 5) {

                if (mode == 4) {
                    actors[1].enabled = true;
                }
                // Sound 5 is started with loop count -1 unless primaryPlayers[5].getState() returns
                // 400, so the call isn't repeated while that state holds.
                if (canvas.primaryPlayers[5].getState() != 400) {
                    canvas.playSound(5, -1);
                }

                setState((byte) 3);
            }
        }
    }

    // Scripted opening of the first stage, advanced one step at a time by entranceStep
    private void runEntrance() {
        // Units and the draw queue are updated on every entrance step, including the steps that
        // only pan the camera.
        updateUnits();
        buildDrawQueue();
        if (entranceStep == 0) {
            // Step 0 advances only if column 2 is set and column 3 is clear; otherwise the
            // entrance stays at this step.
            if (stageLayout[mode][subMode][2] == 1 && stageLayout[mode][subMode][3] == 0) {
                setState((byte) 1);
                stageLayout[mode][subMode][3] = 1;
                entranceStep++;
                return;
            }
        } else if (entranceStep == 1) {
            followPlayer();
            handleInput();
            // Once no prompt is active, creature 2 is placed just past the right edge and prompt 1
            // is armed.
            if (!isConfirm) {
                actors[2].animate(
                        (byte) 0,
                        enemyImages[imageIndexMap[0]],
                        enemyFrameData[imageIndexMap[0]],
                        enemyFrames[imageIndexMap[0]],
                        enemyOffsets[imageIndexMap[0]],
                        (byte) 0,
                        (byte) 0,
                        scrollX + canvas.width + 10,
                        baseY + 48);
                ((Creature) actors[2]).hintState = 1;
                isConfirm = false;
                isConfirm = true;
                confirmIndex = 1;
                moveTimer = 0;
                entranceStep++;
                return;
            }
        } else if (entranceStep == 2) {
            followPlayer();
            handleInput();
            // The sequence waits for the prompt to be cleared and creature 2 to be enabled before
            // the fast pan.
            if (!isConfirm && actors[2].enabled) {
                entranceStep++;
                return;
            }
        } else if (entranceStep == 3) {
            // Pans right 120 per frame until two screen widths would pass the stage end; for
            // example, with width 176 in mode 0 it clamps at 1408 - 352 = 1056.
            scrollX += 120;
            if (scrollX + 2 * canvas.width > frameSizes[mode]) {
                scrollX = frameSizes[mode] - 2 * canvas.width;
                // Enabled creatures 2 to 5 line up 140 past the right edge, 16 pixels apart in y
                // and alternating ids 0 and 1; disabled ones get hintState 2, and actors[1] goes
                // in with id 11.
                if (actors[2] != null && actors[2].enabled) {
                    actors[2].animate(
                            (byte) 0,
                            enemyImages[imageIndexMap[0]],
                            enemyFrameData[imageIndexMap[0]],
                            enemyFrames[imageIndexMap[0]],
                            enemyOffsets[imageIndexMap[0]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 140,
                            baseY + 16);
                }
                if (actors[3] != null && actors[3].enabled) {
                    actors[3].animate(
                            (byte) 1,
                            enemyImages[imageIndexMap[1]],
                            enemyFrameData[imageIndexMap[1]],
                            enemyFrames[imageIndexMap[1]],
                            enemyOffsets[imageIndexMap[1]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 140,
                            baseY + 32);
                }
                if (actors[4] != null && actors[4].enabled) {
                    actors[4].animate(
                            (byte) 0,
                            enemyImages[imageIndexMap[0]],
                            enemyFrameData[imageIndexMap[0]],
                            enemyFrames[imageIndexMap[0]],
                            enemyOffsets[imageIndexMap[0]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 140,
                            baseY + 48);
                }
                if (actors[5] != null && actors[5].enabled) {
                    actors[5].animate(
                            (byte) 1,
                            enemyImages[imageIndexMap[1]],
                            enemyFrameData[imageIndexMap[1]],
                            enemyFrames[imageIndexMap[1]],
                            enemyOffsets[imageIndexMap[1]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 140,
                            baseY + 64);
                }
                for (var i = 2; i < actors.length; i++) {
                    if (actors[i] != null && !actors[i].enabled) {
                        ((Creature) actors[i]).hintState = 2;
                    }
                }
                if (actors[1] != null && actors[1].enabled) {
                    actors[1].animate(
                            (byte) 11,
                            enemyImages[imageIndexMap[11]],
                            enemyFrameData[imageIndexMap[11]],
                            enemyFrames[imageIndexMap[11]],
                            enemyOffsets[imageIndexMap[11]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 70,
                            130);
                }
                entranceStep++;
                return;
            }
        } else if (entranceStep == 4) {
            // A slow 20-per-frame pan to the stage end, clamped so the right edge meets
            // frameSizes[mode] (1232 with width 176 in mode 0).
            scrollX += 20;
            if (scrollX + canvas.width > frameSizes[mode]) {
                scrollX = frameSizes[mode] - canvas.width;
                entranceStep++;
                return;
            }
        } else {
            // Holds the view for 21 frames, steps 5 through 25.
            if (entranceStep >= 5 && entranceStep <= 25) {
                entranceStep++;
                return;
            }
            if (entranceStep == 26) {
                // Pans back 20 per frame until the view is more than two widths from the stage
                // end.
                scrollX -= 20;
                if (scrollX < frameSizes[mode] - 2 * canvas.width) {
                    entranceStep++;
                    return;
                }
            } else if (entranceStep == 27) {
                // Fast pan back until the hero is at or left of the screen centre, then centres on
                // the hero without letting the right edge pass column 1.
                scrollX -= 120;
                if (scrollX + (canvas.width >> 1) <= hero.x) {
                    scrollX = hero.x - (canvas.width >> 1);
                    if (scrollX + canvas.width > stageLayout[mode][subMode][1]) {
                        scrollX = stageLayout[mode][subMode][1] - canvas.width;
                    }
                    // Enables every actor from slot 1 up, then re-places creature 2 and arms
                    // prompt 2.
                    for (var i = 1; i < actors.length; i++) {
                        actors[i].enabled = true;
                    }
                    actors[2].animate(
                            (byte) 0,
                            enemyImages[imageIndexMap[0]],
                            enemyFrameData[imageIndexMap[0]],
                            enemyFrames[imageIndexMap[0]],
                            enemyOffsets[imageIndexMap[0]],
                            (byte) 0,
                            (byte) 0,
                            scrollX + canvas.width + 10,
                            baseY + 48);
                    ((Creature) actors[2]).hintState = 1;
                    isConfirm = true;
                    confirmIndex = 2;
                    moveTimer = 0;
                    entranceStep++;
                    return;
                }
            } else if (entranceStep == 28) {
                followPlayer();
                handleInput();
                if (!isConfirm && actors[2].enabled) {
                    entranceStep++;
                    return;
                }
            } else {
                if (entranceStep == 29) {
                    followPlayer();
                    // Creatures 2 to 4 are staggered at 100, 60 and 100 past the right edge, and
                    // slots 2 to 6 get hintState 1 before prompt 3.
                    if (actors[2] != null && actors[2].enabled) {
                        actors[2].animate(
                                (byte) 0,
                                enemyImages[imageIndexMap[0]],
                                enemyFrameData[imageIndexMap[0]],
                                enemyFrames[imageIndexMap[0]],
                                enemyOffsets[imageIndexMap[0]],
                                (byte) 0,
                                (byte) 0,
                                scrollX + canvas.width + 100,
                                baseY + 16);
                    }
                    if (actors[3] != null && actors[3].enabled) {
                        actors[3].animate(
                                (byte) 1,
                                enemyImages[imageIndexMap[1]],
                                enemyFrameData[imageIndexMap[1]],
                                enemyFrames[imageIndexMap[1]],
                                enemyOffsets[imageIndexMap[1]],
                                (byte) 0,
                                (byte) 0,
                                scrollX + canvas.width + 60,
                                baseY + 32);
                    }
                    if (actors[4] != null && actors[4].enabled) {
                        actors[4].animate(
                                (byte) 0,
                                enemyImages[imageIndexMap[0]],
                                enemyFrameData[imageIndexMap[0]],
                                enemyFrames[imageIndexMap[0]],
                                enemyOffsets[imageIndexMap[0]],
                                (byte) 0,
                                (byte) 0,
                                scrollX + canvas.width + 100,
                                baseY + 48);
                    }
                    for (var i = 2; i < actors.length - 1; i++) {
                        ((Creature) actors[i]).hintState = 1;
                    }
                    isConfirm = true;
                    confirmIndex = 3;
                    moveTimer = 0;
                    entranceStep++;
                    return;
                }
                if (entranceStep == 30) {
                    followPlayer();
                    handleInput();
                    // The entrance finishes once prompt 3 is cleared and creatures 2 to 4 are all
                    // enabled; the section is then marked cleared and traps are placed.
                    if (!isConfirm && actors[2] != null && actors[2].enabled && actors[3] != null
                            && actors[3].enabled && actors[4] != null && actors[4].enabled) {
                        stageLayout[mode][subMode][11] = 1;
                        blinking = true;
                        placeTraps(false);
                        entranceStep++;
                        return;
                    }
                } else if (entranceStep == 31) {
                    // Dead-zone camera: it pulls left when the hero is within 80 of the left edge
                    // (never past column 0), creeps right 8 when the hero is more than 90 in, and
                    // pushes right so the hero stays at least 80 from the right edge.
                    if (hero.x - scrollX < 80 && scrollX > stageLayout[mode][subMode][0]) {
                        scrollX = hero.x - 80;
                        if (scrollX < stageLayout[mode][subMode][0]) {
                            scrollX = stageLayout[mode][subMode][0];
                        }
                    }
                    if (hero.x - scrollX > 90) {
                        scrollX += 8;
                    }
                    if (scrollX + canvas.width - hero.x < 80) {
                        scrollX = hero.x + 80 - canvas.width;
                    }
                    // Once the camera passes the section's right bound, advanceSection moves on.
                    if (scrollX > stageLayout[mode][subMode][1]) {
                        advanceSection();
                    }
                }
            }
        }
    }

    /**
     * Only acts while a prompt is active; each branch handles the keys for the current
     * confirmIndex and resets moveTimer when a key counts.
     */
    private void handleInput() {
        if (isConfirm) {
            // Four key pairs choose slots 0 to 3, and only the first pair matched in this chain is
            // handled. Moving away marks the old slot used, so with hoveredSlot -1, choosing 1 and
            // then 0 sets directionUsed[1], and 1 can't be chosen again.
            if (confirmIndex == 0) {
                if (GameCanvas.isJustPressed(4) || GameCanvas.isJustPressed(16384)) {
                    if (!directionUsed[0] && hoveredSlot != 0) {
                        if (hoveredSlot != -1) {
                            directionUsed[hoveredSlot] = true;
                        }
                        hoveredSlot = 0;
                        moveTimer = 0;
                        return;
                    }
                } else if (GameCanvas.isJustPressed(16) || GameCanvas.isJustPressed(4096)) {
                    if (!directionUsed[1] && hoveredSlot != 1) {
                        if (hoveredSlot != -1) {
                            directionUsed[hoveredSlot] = true;
                        }
                        hoveredSlot = 1;
                        moveTimer = 0;
                        return;
                    }
                } else if (GameCanvas.isJustPressed(64) || GameCanvas.isJustPressed(8192)) {
                    if (!directionUsed[2] && hoveredSlot != 2) {
                        if (hoveredSlot != -1) {
                            directionUsed[hoveredSlot] = true;
                        }
                        hoveredSlot = 2;
                        moveTimer = 0;
                        return;
                    }
                } else if (GameCanvas.isJustPressed(256) || GameCanvas.isJustPressed(32768)) {
                    if (!directionUsed[3] && hoveredSlot != 3) {
                        if (hoveredSlot != -1) {
                            directionUsed[hoveredSlot] = true;
                        }
                        hoveredSlot = 3;
                        moveTimer = 0;
                        return;
                    }
                }
            } else if (confirmIndex == 1) {
                // Prompts 1 to 3 each accept their own keys and set defeatedFlags[confirmIndex -
                // 1].
                if (GameCanvas.isJustPressed(65536) || GameCanvas.isJustPressed(32)) {
                    defeatedFlags[0] = true;
                    moveTimer = 0;
                    return;
                }
            } else if (confirmIndex == 2) {
                if (GameCanvas.isJustPressed(8)) {
                    defeatedFlags[1] = true;
                    moveTimer = 0;
                    return;
                }
            } else if (confirmIndex == 3) {
                if (GameCanvas.isJustPressed(1)) {
                    defeatedFlags[2] = true;
                    moveTimer = 0;
                }
            }
        }
    }

    /**
     * Applies the camera rule for the section kind, then smooths any change using the counters
     * history.
     */
    private void smoothScroll() {
        var curPos = scrollX;
        if (stageLayout[mode][subMode][6] == 0) {

            if (!blinking) {
                followPlayer();
            } else {
                // Reads the next row's kind, so a row at subMode + 1 must exist whenever a kind 0
                // section is blinking.
                if (stageLayout[mode][subMode + 1][6] == 0 || stageLayout[mode][subMode + 1][6] == 3) {
                    if (hero.x - scrollX < 80 && scrollX > stageLayout[mode][subMode][0]) {
                        scrollX = hero.x - 80;
                        if (scrollX < stageLayout[mode][subMode][0]) {
                            scrollX = stageLayout[mode][subMode][0];
                        }
                    }

                    if (hero.x - scrollX > 90) {
                        scrollX += 8;
                    }
                    if (scrollX + canvas.width - hero.x < 80) {
                        scrollX = hero.x + 80 - canvas.width;
                    }
                    if (scrollX > stageLayout[mode][subMode][1]) {
                        advanceSection();
                    }
                } else {
                    followPlayer();
                    // When the next section is another kind, the hero is held 30 past the right
                    // bound; countdown then runs below zero before startSection, so a countdown of
                    // 2 calls it on the fourth frame.
                    if (hero.x > stageLayout[mode][subMode][1]) {
                        hero.x = stageLayout[mode][subMode][1] + 30;
                        hero.setAnim((byte) 1, (byte) 1);

                        if (countdown >= 0) {
                            isReady = true;
                            countdown--;
                        } else {
                            startSection();
                        }
                    }
                }
            }
        } else if (stageLayout[mode][subMode][6] == 1) {
            if (!actors[1].enabled)
                followPlayer();
        } else if (stageLayout[mode][subMode][6] == 2) {
            // Kind 2 auto-scrolls while the right edge is within column 1 and the exit isn't
            // finished: 1 per frame while fighting, with the hero pushed onto the screen and
            // actors clamped, and 5 per frame while exiting.
            if (scrollX + canvas.width <= stageLayout[mode][subMode][1] && !exitReady) {
                if (!isBossDead) {
                    if (!isExiting) {
                        if (hero.x < scrollX)
                            hero.x = scrollX;
                        for (var i = 0; i < actors.length; i++) {
                            if (actors[i].x > scrollX + canvas.width)
                                actors[i].x = scrollX + canvas.width;
                            if (actors[i].x > frameSizes[mode] - canvas.width)
                                actors[i].x = frameSizes[mode] - canvas.width;
                        }
                        scrollX += 1;
                    } else {
                        scrollX += 5;
                    }
                    // At the right bound the boss is set to mode 3, and the pan back starts only
                    // once its posX has reached the screen width.
                    if (scrollX + canvas.width > stageLayout[mode][subMode][1]) {
                        scrollX = stageLayout[mode][subMode][1] - canvas.width;
                        boss.mode = 3;
                        if (boss.posX >= canvas.width) {
                            isBossDead = true;
                        }
                    }
                } else {
                    // Pans left 5 per frame until the hero is centred, then sets exitReady for
                    // updatePlay().
                    scrollX -= 5;
                    if (scrollX <= hero.x - (canvas.width >> 1)) {
                        scrollX = hero.x - (canvas.width >> 1);
                        exitReady = true;
                    }
                }
            }
        } else if (stageLayout[mode][subMode][6] == 3) {
            followPlayer();
        } else if (stageLayout[mode][subMode][6] == 4) {
            followPlayer();
        } else if (stageLayout[mode][subMode][6] == 5) {
            if (!actors[1].enabled)
                followPlayer();
        }

        // Smoothing: if every history entry is zero, the raw move is kept and the history isn't
        // updated.
        if (scrollX != curPos) {
            var allZero = true;
            for (var i = 0; i < counters.length; i++) {
                if (counters[i] != 0) {
                    allZero = false;
                    break;
                }
            }
            if (allZero)
                return;
            var length = counters.length;
            var absVal = Math.abs(scrollX - curPos);

            // Shifts the history and appends the raw step, then moves by the mean of the average
            // and the step. For example, {4,4,4,4,4} with a step of 14 becomes {4,4,4,4,14}, with
            // average 6 and a move of (6 + 14) >> 1 = 10.
            for (var i = 0; i < length - 1; i++)
                counters[i] = counters[i + 1];
            counters[length - 1] = absVal;
            int total = 0;
            for (var i = 0; i < length; i++)
                total += counters[i];
            total = total / length;
            int screenDiff = ((total + absVal) >> 1);
            if (scrollX > curPos) {
                scrollX = curPos + screenDiff;
            } else if (scrollX < curPos) {
                scrollX = curPos - screenDiff;
            }
        }
    }

/*
 * Holds the state of one running stage and spawns what appears in it. mode and subMode pick the
 * stage and the section inside it, scrollX is the camera, and hero, the actors slots, the 30
 * bullets and the 20 effects are pools that entries return to by setting done. spawnEvent reads
 * the animTable row at eventIndex and starts idle pool entries at positions built from scrollX,
 * baseY, bottomEdge, the hero and the fixed position tables. spawnSprites and spawnEdgeSprites
 * pick enemy types for the current mode from ResourceLoader.nextPositiveInt. advanceSection and
 * startSection move to the next subMode and reset the per-section state; every lookup into
 * stageLayout after them uses the new section.
 */

    private int spare;

    /**
     * Scrolls only when the hero comes within 80 px of a screen edge, then clamps to the section's
     * bounds. Example: width 176, scrollX 100, hero.x 170 gives 170-100=70<80, so scrollX becomes
     * 90 unless that is below the left bound.
     */
    private void followPlayer() {
        // Scrolls left only while the camera is not already at the section's left bound.
        if (hero.x - scrollX < 80 && scrollX > Game.stageLayout[mode][subMode][0]) {
            scrollX = hero.x - 80;
            if (scrollX < Game.stageLayout[mode][subMode][0]) {
                scrollX = Game.stageLayout[mode][subMode][0];
            }
        }
        // Mirror case. With scrollX 100 and hero.x 250, 100+176-250=26<80, so
        // scrollX=250+80-176=154. It is then capped so the right screen edge stays at or before
        // stageLayout[..][1].
        if (scrollX + canvas.width - hero.x < 80 && scrollX + canvas.width < Game.stageLayout[mode][subMode][1]) {
            scrollX = hero.x + 80 - canvas.width;
            if (scrollX + canvas.width > Game.stageLayout[mode][subMode][1]) {
                scrollX = Game.stageLayout[mode][subMode][1] - canvas.width;
            }
        }
    }

    /**
     * 生成事件的精灵
     */
    private void spawnSprites(int n) {
        // Picks one enemy type per slot from the set allowed for mode and subMode, then places
        // them in actors[2..n+1], all at one x and spread over depth. n must be at least 1 and at
        // most 6, because slots start at index 2 of eight.
        int ornament_layer = 0;
        int[] randomSprites = new int[n];
        // In mode 0, subMode 0 gives only type 0, subMode 1 gives only type 1, and subMode 2 mixes
        // both at random.
        if (mode == 0) {
            for (int i = 0; i < randomSprites.length; i++) {
                if (subMode == 0) {
                    randomSprites[i] = 0;
                } else if (subMode == 1) {
                    randomSprites[i] = 1;
                } else if (subMode == 2) {
                    // The remainder of the random value picks one of the types listed for this
                    // section. Later sections of a mode allow more types.
                    ornament_layer = ResourceLoader.nextPositiveInt() % 2;
                    if (ornament_layer == 0) {
                        randomSprites[i] = 0;
                    } else {
                        randomSprites[i] = 1;
                    }
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < randomSprites.length; i++) {
                if (subMode == 0) {
                    randomSprites[i] = 9;
                } else if (subMode == 1) {
                    ornament_layer = ResourceLoader.nextPositiveInt() % 2;
                    if (ornament_layer == 0) {
                        randomSprites[i] = 9;
                    } else if (ornament_layer == 1) {
                        randomSprites[i] = 7;
                    }
                } else if (subMode == 2) {
                    ornament_layer = ResourceLoader.nextPositiveInt() % 3;
                    if (ornament_layer == 0) {
                        randomSprites[i] = 9;
                    } else if (ornament_layer == 1) {
                        randomSprites[i] = 7;
                    } else if (ornament_layer == 2) {
                        randomSprites[i] = 8;
                    }
                } else if (subMode == 3 || subMode == 4) {
                    ornament_layer = ResourceLoader.nextPositiveInt() % 4;
                    if (ornament_layer == 0) {
                        randomSprites[i] = 9;
                    } else if (ornament_layer == 1) {
                        randomSprites[i] = 10;
                    } else if (ornament_layer == 2) {
                        randomSprites[i] = 7;
                    } else if (ornament_layer == 3) {
                        randomSprites[i] = 8;
                    }
                }
            }
        } else if (mode == 2) {
            for (int i = 0; i < randomSprites.length; i++) {
                if (subMode == 0) {
                    ornament_layer = ResourceLoader.nextPositiveInt() % 2;
                    if (ornament_layer == 0) {
                        randomSprites[i] = 9;
                    } else if (ornament_layer == 1) {
                        randomSprites[i] = 7;
                    }
                } else if (subMode == 1) {
                    ornament_layer = ResourceLoader.nextPositiveInt() % 3;
                    if (ornament_layer == 0) {
                        randomSprites[i] = 9;
                    } else if (ornament_layer == 1) {
                        randomSprites[i] = 7;
                    } else if (ornament_layer == 2) {
                        randomSprites[i] = 8;
                    }
                } else if (subMode == 2 || subMode == 3 || subMode == 4) {
                    ornament_layer = ResourceLoader.nextPositiveInt() % 4;
                    if (ornament_layer == 0) {
                        randomSprites[i] = 9;
                    } else if (ornament_layer == 1) {
                        randomSprites[i] = 10;
                    } else if (ornament_layer == 2) {
                        randomSprites[i] = 7;
                    } else if (ornament_layer == 3) {
                        randomSprites[i] = 8;
                    }
                }
            }
        } else if (mode == 3) {
            for (int i = 0; i < randomSprites.length; i++) {
                if (subMode == 0) {
                    ornament_layer = ResourceLoader.nextPositiveInt() % 2;
                    if (ornament_layer == 0) {
                        randomSprites[i] = 2;
                    } else if (ornament_layer == 1) {
                        randomSprites[i] = 3;
                    }
                } else if (subMode == 1 || subMode == 2 || subMode == 3) {
                    ornament_layer = ResourceLoader.nextPositiveInt() % 3;
                    if (ornament_layer == 0) {
                        randomSprites[i] = 2;
                    } else if (ornament_layer == 1) {
                        randomSprites[i] = 3;
                    } else if (ornament_layer == 2) {
                        randomSprites[i] = 4;
                    }
                }
            }
        } else if (mode == 4) {
            for (int i = 0; i < randomSprites.length; i++) {
                ornament_layer = ResourceLoader.nextPositiveInt() % 2;
                if (ornament_layer == 0) {
                    randomSprites[i] = 5;
                } else {
                    randomSprites[i] = 5;
                }
            }
        }
        // The depth band is 64 px in mode 2 and 80 px otherwise, split into n rows. A random start
        // inside the first row keeps the rows evenly spaced. Example: n=4 outside mode 2 gives
        // sortDepth 20 and r in 0..19, so y = 112+r, 132+r, 152+r, 172+r.
        int sortDepth = (mode == 2 ? 64 : 80) / n;
        int randomSortDepth = ResourceLoader.nextPositiveInt() % sortDepth;
        for (int i = 0; i < n; i++) {
            // The enemy type selects its image and frame tables through imageIndexMap. x is
            // 352*subMode+190, e.g. 894 for subMode 2.
            actors[i + 2].animate((byte) randomSprites[i], enemyImages[imageIndexMap[randomSprites[i]]], enemyFrameData[imageIndexMap[randomSprites[i]]], enemyFrames[imageIndexMap[randomSprites[i]]], enemyOffsets[imageIndexMap[randomSprites[i]]], (byte) 0, (byte) 0, 352 * subMode + 190,
                    Game.baseY + randomSortDepth + sortDepth * i);
        }
    }

    /**
     * Like spawnSprites, but each enemy enters from just outside the left or right screen edge and
     * faces inward. The mode alone sets the type weights, not subMode.
     */
    private void spawnEdgeSprites(int n) {
        byte[] randomSprites = new byte[n];
        if (mode == 0) {
            for (int i = 0; i < randomSprites.length; i++) {
                int spawnType = ResourceLoader.nextPositiveInt() % 2;
                if (spawnType == 0) {
                    randomSprites[i] = 0;
                } else {
                    randomSprites[i] = 1;
                }
            }
        } else if (mode == 1 || mode == 2) {
            for (int i = 0; i < randomSprites.length; i++) {
                // Roll 0..9: 0-1 gives type 9, 2-4 type 10, 5-6 type 7 and 7-9 type 8, so the
                // weights are 20/30/20/30 percent.
                int spawnType = ResourceLoader.nextPositiveInt() % 10;
                if (spawnType < 2) {
                    randomSprites[i] = 9;
                } else if (spawnType < 5) {
                    randomSprites[i] = 10;
                } else if (spawnType < 7) {
                    randomSprites[i] = 7;
                } else if (spawnType < 10) {
                    randomSprites[i] = 8;
                }
            }
        } else if (mode == 3) {
            for (int i = 0; i < randomSprites.length; i++) {
                int spawnType = ResourceLoader.nextPositiveInt() % 3;
                if (spawnType == 0) {
                    randomSprites[i] = 2;
                } else if (spawnType == 1) {
                    randomSprites[i] = 3;
                } else if (spawnType == 2) {
                    randomSprites[i] = 4;
                }
            }
        } else if (mode == 4) {
            for (int i = 0; i < randomSprites.length; i++) {
                // Two of five rolls give type 5 and three give type 6.
                int spawnType = ResourceLoader.nextPositiveInt() % 5;

                if (spawnType < 2) {
                    randomSprites[i] = 5;
                }
                else {
                    randomSprites[i] = 6;
                }
            }
        }
        // Depth uses i+1, so the first enemy sits one row below the band's top. With n=4 outside
        // mode 2, y runs from baseY+r+20 to baseY+r+80.
        int sortDepth = (mode == 2 ? 64 : 80) / n;
        int randomSortDepth = ResourceLoader.nextPositiveInt() % sortDepth;
        for (int i = 0; i < n; i++) {
            byte faceDir;
            int layingEdge;
            // Coin flip per enemy: at scrollX-10 facing 1, or at scrollX+186 facing 0.
            if (ResourceLoader.nextPositiveInt() % 2 == 0) {
                layingEdge = this.scrollX - 10;
                faceDir = 1;
            } else {
                layingEdge = this.scrollX + 176 + 10;
                faceDir = 0;
            }
            actors[(i + 2)].animate(randomSprites[i], enemyImages[imageIndexMap[randomSprites[i]]], enemyFrameData[imageIndexMap[randomSprites[i]]], enemyFrames[imageIndexMap[randomSprites[i]]], enemyOffsets[imageIndexMap[randomSprites[i]]], (byte) 0, faceDir, layingEdge,
                    Game.baseY + randomSortDepth + sortDepth * (i + 1));
        }
    }


    /**
     * 按机关数据表在空闲的bullets中启动机关
     */
    private void placeTraps(boolean randomised) {
        // When randomised is true, row group 0 of waveData[mode] is used; otherwise group
        // subMode+1. Each seven-value row is handed to the next idle bullet in index order.
        int trapType = 0;
        int[] indexArr = idleBulletIndexes();
        int event_index = 0;
        try {
            //为true时使用数据表的第0组，否则使用当前子模式对应的组
            if (randomised) {
                trapType = 0;
            } else {
                trapType = subMode + 1;
            }
            // If the group has more rows than there are idle bullets, the index list yields -1 and
            // the array access throws. The catch below prints it; the rows already started stay
            // running.
            for (int i = 0; i < waveData[mode][trapType].length; i++) {
                //bullets是Actor类对象集合
                bullets[indexArr[event_index]].start((byte) waveData[mode][trapType][i][0], bgImage, (byte) waveData[mode][trapType][i][1], waveData[mode][trapType][i][2], waveData[mode][trapType][i][3], //x
                        waveData[mode][trapType][i][4], waveData[mode][trapType][i][5], (byte) waveData[mode][trapType][i][6]);
                event_index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取暂时不活动的bullets的索引号
     */
    private int[] idleBulletIndexes() {
        // Returns 30 slots with the indices of done bullets packed at the front and -1 after them;
        // null entries are skipped. Example: done at 3 and 7 gives {3, 7, -1, ...}. Callers walk
        // from index 0 and must not go past the idle count.
        int[] inactive = new int[30];
        int i;
        for (i = 0; i < inactive.length; i++) {
            inactive[i] = -1;
        }
        i = 0;
        for (int j = 0; j < bullets.length; j++) {
            if (bullets[j] != null && bullets[j].done) {
                inactive[i++] = j;
            }
        }
        return inactive;
    }

    /**
     * 在特定关卡启动一个空闲的特效
     */
    private void launchProjectile() {
        // Only section 1 of mode 1 and section 1 of mode 4 start anything. In each, the first idle
        // effect gets animation 2 at a fixed world point, and at most one is started per call. If
        // none is idle, nothing happens.
        if (mode == 1 && subMode == 1) {
            for (int i = 0; i < effects.length; i++) {
                //effects是FrameAnimator类对象的容器
                if (effects[i] != null && effects[i].done) {
                    effects[i].start((byte) 2, 864, 128, false);
                    break;
                }
            }
            return;
        }
        if (mode == 4 && subMode == 1) {
            for (int i = 0; i < effects.length; i++) {
                //effects是FrameAnimator类对象的容器
                if (effects[i] != null && effects[i].done) {
                    effects[i].start((byte) 2, 992, 128, false);
                    return;
                }
            }
        }
    }

    /**
     * 按事件表触发下一个事件
     */
    private void spawnEvent() {
        // Column 0 of the current animTable row is the event type and column 1 the count. The
        // method always advances eventIndex by one, so rows are used strictly in order.
        byte eventActor = animTable[eventIndex][0];
        byte count = animTable[eventIndex][1];
        int j = 0;
        int k = 0;
        byte eventCount = 0;
        // Vertical step when count objects share the walkable band. Example: (220-112)/4 = 27.
        // count must not be 0.
        int inc = (this.bottomEdge - Game.baseY) / count;
        // Types 0 and 1 start count objects of type 0. In this branch x is scrollX+10 and the
        // facing is 1, with y taken from a random jumpPattern row.
        if (eventActor == 0 || eventActor == 1) {
            k = Game.baseY;
            //随机选择一组纵向偏移
            j = ResourceLoader.nextPositiveInt() % 4;
            int x2 = 0;
            byte faceDir = 0;
            if (eventActor == 3) {
                x2 = this.scrollX + canvas.width - 10;
                faceDir = 0;
            } else {
                x2 = this.scrollX + 10;
                faceDir = 1;
            }
            // These scans read done without a null check, so every bullets entry must exist before
            // events fire.
            for (int i = 0; i < this.bullets.length; i++) {
                if (this.bullets[i].done) {
                    this.bullets[i].start((byte) 0, bgImage, (byte) 0, x2, (k + this.jumpPattern[j][eventCount]), (short) 0, (short) 0,
                            faceDir);
                    if (++eventCount == count) {
                        break;
                    }
                }
            }
            if (eventCount != count) {
                new StringBuffer().append("there are errors int map.fireEvent(),the trapArr is full! type:").append(eventActor)
                        .toString();
            }
        } else if (eventActor == 2) {
            // Type 2 starts a single type 1 object at the hero's x, 5 px below the hero.
            for (int i = 0; i < this.bullets.length; i++) {
                if (this.bullets[i].done) {
                    this.bullets[i].start((byte) 1, bgImage, (byte) 0, this.hero.x, this.hero.y + 5, (short) 0, (short) 0, (byte) 0);
                    eventCount++;
                    break;
                }
            }
            if (eventCount != 1) {
                new StringBuffer().append("there are errors int map.fireEvent(),the trapArr is full! type:").append(eventActor)
                        .toString();
            }
        } else if (eventActor == 3 || eventActor == 4) {
            // Types 3 and 4 start type 2 objects 16 px inside the right edge facing 0 (type 3) or
            // the left edge facing 1 (type 4).
            k = Game.baseY;
            j = ResourceLoader.nextPositiveInt() % 4;
            int x2 = 0;
            byte faceDir = 0;
            if (eventActor == 3) {
                x2 = this.scrollX + canvas.width - 16;
                faceDir = 0;
            } else {
                x2 = this.scrollX + 16;
                faceDir = 1;
            }
            for (int i = 0; i < this.bullets.length; i++) {
                if (this.bullets[i].done) {
                    if (eventActor == 3) {
                        // The shift adds up over the loop. With scrollX 0 and width 176, type 3
                        // gives x = 160, 152, 136, because the steps are 0, 8, then 16.
                        x2 -= eventCount * 8;
                    } else {
                        x2 += eventCount * 8;
                    }
                    this.bullets[i].start((byte) 2, bgImage, (byte) 0, x2, (k + this.jumpPattern[j][eventCount]), (short) 0, (short) 0, faceDir);
                    if (++eventCount == count) {
                        break;
                    }
                }
            }
            if (eventCount != count) {
                new StringBuffer().append("there are errors int map.fireEvent(),the trapArr is full! type:").append(eventActor)
                        .toString();
            }
        } else if (eventActor == 5) {
            // Type 5 starts count objects of type 3 or 4 at random points with x in [scrollX,
            // scrollX+width) and y in [baseY, bottomEdge), as many as there are idle bullets.
            int[] indexArr = idleBulletIndexes();
            int trapArrIndex = 0;
            for (int i = 0; i < count && indexArr[trapArrIndex] != -1; i++) {

                k = ResourceLoader.nextPositiveInt() % 2 == 0 ? 3 : 4;
                j = ResourceLoader.nextPositiveInt() % canvas.width + this.scrollX;
                int y =  ResourceLoader.nextPositiveInt() % (this.bottomEdge - Game.baseY) + Game.baseY;
                this.bullets[indexArr[trapArrIndex]].start((byte) k, bgImage, (byte) 0, j, y, (short) 0, (short) 0, (byte) 0);
                trapArrIndex++;
            }
        } else if (eventActor == 6) {
            // Type 6 ignores count and fills every coinPositions point while idle bullets last.
            int[] indexArr = idleBulletIndexes();
            int trapArrIndex = 0;
            for (int i = 0; i < coinPositions.length && indexArr[trapArrIndex] != -1; i++) {
                k = ResourceLoader.nextPositiveInt() % 2 == 0 ? 3 : 4;
                this.bullets[indexArr[trapArrIndex]].start((byte) k, bgImage, (byte) 0, this.coinPositions[i][0], this.coinPositions[i][1], (short) 0, (short) 0, (byte) 0);
                trapArrIndex++;
            }
        } else if (eventActor == 7 || eventActor == 8) {
            //分两列生成，第二列纵向错开
            k = Game.baseY;
            // Types 7 and 8 build two columns of count/2 objects each. Type 7 starts in the left
            // quarter of the screen and type 8 in the quarter after the middle. The second column
            // sits a quarter-width to the right, shifted down by inc/4.
            int x = 0;
            j = canvas.width >> 1;
            int x2 = eventActor == 7 ? this.scrollX + ResourceLoader.nextPositiveInt() % (j >> 1) : this.scrollX + ResourceLoader.nextPositiveInt() % (j >> 1) + (canvas.width >> 1);
            x = x2 + (j >> 1);
            byte faceDir = eventActor == 7 ? (byte) 0 : 1;
            int count_min = (count >> 1);
            for (int i = 0; i < this.bullets.length; i++) {
                if (this.bullets[i].done) {
                    // Example with count 4: inc 27, so column one is at y 125 and 152 and column
                    // two at 131 and 158.
                    this.bullets[i].start((byte) 5, bgImage, (byte) 0, x2, (k + eventCount * inc + (inc >> 1)), (short) 0, (short) 0,
                            faceDir);
                    if (++eventCount == count_min) {
                        break;
                    }
                }
            }
            if (eventCount != count_min) {
                new StringBuffer().append("there are errors int map.fireEvent(),the trapArr is full! type:").append(eventActor)
                        .toString();
            }
            eventCount = 0;
            for (int i = 0; i < this.bullets.length; i++) {
                if (this.bullets[i].done) {
                    this.bullets[i].start((byte) 6, bgImage, (byte) 0, x, ((k + eventCount * inc + (inc >> 1)) + (inc >> 2)), (short) 0, (short) 0,
                            faceDir);
                    if (++eventCount == count_min) {
                        break;
                    }
                }
            }
            if (eventCount != count_min) {
                new StringBuffer().append("there are errors int map.fireEvent(),the trapArr is full! type:").append(eventActor)
                        .toString();
            }
        } else if (eventActor == 9) {
            // Type 9 faces 1 when the hero is right of screen centre. A coin flip sets the
            // pattern: the first object goes 10 px right of the hero and the second 10 px left, or
            // 10 px below and 10 px above. Each is clamped back inside the view or the band.
            j = ResourceLoader.nextPositiveInt() % 2 == 0 ? 1 : 0;
            int y = 0;
            int x = 0;
            byte faceDir = (byte) (this.hero.x > this.scrollX + (canvas.width >> 1) ? 1 : 0);
            for (int i = 0; i < this.bullets.length; i++) {
                if (this.bullets[i].done) {
                    if (j == 1) {
                        //生成对象位置在角色左右交错
                        y = this.hero.y;
                        if (eventCount == 0) {
                            x = this.hero.x + 10;
                            if (x > this.scrollX + canvas.width) {
                                x = this.scrollX + canvas.width - 5;
                            }
                        } else if (eventCount == 1) {
                            x = this.hero.x - 10;
                            if (x < this.scrollX) {
                                x = this.scrollX + 5;
                            }
                        }
                    } else {
                        //生成对象在角色的上下交错
                        x = this.hero.x;
                        if (eventCount == 0) {
                            y = this.hero.y + 10;
                            if (y > this.bottomEdge) {
                                y = this.bottomEdge - 5;
                            }
                        } else if (eventCount == 1) {
                            y = this.hero.y - 10;
                            if (y < Game.baseY) {
                                y = Game.baseY + 5;
                            }
                        }
                    }
                    k = ResourceLoader.nextPositiveInt() % 2 == 0 ? 5 : 6;
                    this.bullets[i].start((byte) k, bgImage, (byte) 0, x, y, (short) 0, (short) 0, faceDir);
                    if (++eventCount == count) {
                        break;
                    }
                }
            }
        } else if (eventActor == 11) {
            // Type 11 puts one type 5 or 6 object on each platformPositions point while idle bullets
            // last.
            int[] indexArr = idleBulletIndexes();
            int event_index = 0;
            for (int i = 0; i < this.platformPositions.length && indexArr[event_index] != -1; i++) {
                k = ResourceLoader.nextPositiveInt() % 2 == 0 ? 5 : 6;
                this.bullets[indexArr[event_index]].start((byte) k, bgImage, (byte) 0, this.platformPositions[event_index][0], this.platformPositions[event_index][1], (short) 0, (short) 0, (byte) 0);
                event_index++;
            }
        } else if (eventActor != 12 && eventActor != 13) {
            if (eventActor == 10) {
                spawnEdgeSprites(count);
            }
        } else {
            // Types 12 and 13 start count random type 5 or 6 objects inside the view, facing 1 for
            // 12 and 0 for 13, as many as there are idle bullets.
            int[] indexArr = idleBulletIndexes();
            int event_index = 0;
            int x = 0;
            byte faceDir = (byte) (eventActor == 12 ? 1 : 0);
            for (int i = 0; i < count && indexArr[event_index] != -1; i++) {
                k = ResourceLoader.nextPositiveInt() % 2 == 0 ? 5 : 6;
                x = ResourceLoader.nextPositiveInt() % canvas.width + this.scrollX;
                int y =  ResourceLoader.nextPositiveInt() % (this.bottomEdge - Game.baseY) + Game.baseY;
                this.bullets[indexArr[event_index]].start((byte) k, bgImage, (byte) 0, x, y, (short) 0, (short) 0, faceDir);
                event_index++;
            }
        }
        // Type 10 leaves comboCounter unchanged.
        if (eventActor != 10) {
            this.comboCounter = count;
        }
        this.eventIndex++;
    }

    /**
     * Only subtracts one, with no lower limit; the value can go below zero.
     */
    public final void decrementPending() {
        this.comboCounter--;
    }

    /**
     * Moves to the next section without moving the camera. Effects whose baseX falls outside the
     * new section's range [left, right-5) are retired, except one the hero has attached. Bullets
     * whose section differs from the new subMode are retired too. subMode must not already be the
     * last section, because stageLayout is indexed with the new value.
     */
    private void advanceSection() {
        this.blinking = false;
        subMode = (byte) (subMode + 1);
        wavesDone = 0;
        budget = 0;
        for (int i = 0; i < this.effects.length; i++) {
            //effects是FrameAnimator类对象的容器
            if (this.effects[i] != null && !this.effects[i].done && (this.effects[i].baseX < Game.stageLayout[mode][subMode][0] || this.effects[i].baseX >= Game.stageLayout[mode][subMode][1] - 5)
                    && (!this.hero.hasAttached() || this.hero.attachedUnit != this.effects[i])) {
                this.effects[i].done = true;
            }
        }
        for (int i = 0; i < this.bullets.length; i++) {
            if (this.bullets[i] != null && this.bullets[i].section != subMode) {
                this.bullets[i].done = true;
            }
        }
        // Only when mode 2 enters section 3, four enemies appear. With n=4 in mode 2, the depth
        // rows are 16 px apart.
        if (mode == 2 && subMode == 3) {
            spawnSprites(4);
        }
    }

    /**
     * Moves to the next section and jumps the camera to its left bound, then zeroes all counters
     * before the setup for each mode.
     */
    private void startSection() {
        this.blinking = false;
        subMode = (byte) (subMode + 1);
        wavesDone = 0;
        budget = 0;
        this.scrollX = Game.stageLayout[mode][subMode][0];
        for (int i = 0; i < this.counters.length; i++) {
            this.counters[i] = 0;
        }
        if (mode == 0) {
            setLayers(this.foreLayer, (short[][]) null, 0);
            // Actor slot 1 gets type 11 at x = 352*subMode+140 (492 for subMode 1) and y 130.
            this.actors[1].animate((byte) 11, enemyImages[imageIndexMap[11]], enemyFrameData[imageIndexMap[11]], enemyFrames[imageIndexMap[11]], enemyOffsets[imageIndexMap[11]], (byte) 0, (byte) 0, (352 * subMode + 140), 130);
        } else if (mode == 1) {
            // Each mode 1 section gets a fresh boss, and the exit and boss flags are reset so the
            // section starts over.
            this.boss = new PlaneSprite(this);
            this.boss.start(bgImage,bulletImage, (byte) 0, 1);
            this.exitReady = false;
            this.isBossDead = false;
            this.isExiting = false;
        } else if (mode == 3) {
            spawnSprites(4);
            respawnCount = 4;
        } else if (mode == 4) {
            // Mode 4 passes ceilingLayer as the second layer and places type 14 in slot 1 at the
            // same x formula as mode 0.
            setLayers((short[][]) null, this.ceilingLayer, 0);
            this.actors[1].animate((byte) 14, enemyImages[imageIndexMap[14]], enemyFrameData[imageIndexMap[14]], enemyFrames[imageIndexMap[14]], enemyOffsets[imageIndexMap[14]], (byte) 0, (byte) 0, (352 * subMode + 140), 130);
        }
    }

/*
 * Runs one game screen's per-tick logic and drawing. paintScene draws whatever the state byte
 * selects, layering the scene, units, a tile layer, the HUD and overlays. The update methods step
 * a shared phase counter through cutscene, walk, setup and return sequences, then hand control
 * back to the canvas. Updaters and painters share fields such as phase, cursorY and barLeft, and
 * scrollX offsets every decorative background sprite. Several paint helpers also change the fields
 * they read, so each paint call is one animation step as well as a draw.
 */


    /**
     * dialogueFlags[count] picks the sequence. {true, true} scrolls text, then slides the box,
     * walks the hero in, holds a bar and reveals the head image. {false, true} drops the box in
     * and scrolls text. {false, false} runs the wipe countdown, then the grid lines, then paged
     * text. {true, false} only runs swayStep. Every stage ends its tick with a return after
     * raising phase.
     */
    private void updateCutscene() {

        // Runs every tick before any branch, whichever sequence is active.
        swayStep(swayMode);

        if (DialogueData.dialogueFlags[count][0]) {
            if (DialogueData.dialogueFlags[count][1]) {
                if (phase == 0) {
                    if (GameCanvas.isJustPressed(2048)) {
                        phase++;
                        // phase 1 starts its slide from mid-screen.
                        cursorY = canvas.height >> 1;
                        return;
                    }
                    groundLine--;
                    // Shift binds looser than minus, so the right side is
                    // -scrollDelta*(fontHeight+3) + (height-80)/2. With height 208, fontHeight 12
                    // and scrollDelta 5 that is -75+64 = -11, reached once the last of five 15-px
                    // lines has passed the box top.
                    if (groundLine < -scrollDelta * (GameCanvas.fontHeight + 3) + (canvas.height - 80 >> 1)) {
                        phase++;
                        cursorY = canvas.height >> 1;
                        return;
                    }
                } else if (phase == 1) {
                    // Slides up 10 px a tick and clamps to (height-80)/2, the same box top used by
                    // the scroll limit.
                    cursorY -= 10;
                    if (cursorY < (canvas.height - 80) / 2) {
                        cursorY = (canvas.height - 80) / 2;
                        phase++;
                        // Puts the hero at (-15, 140) for phase 2, which walks it to (88, 140) and
                        // advances once stepTowards returns true.
                        hero.setPosition(-15, 140);
                        hero.resetMoveTimer();
                        return;
                    }
                } else if (phase == 2) {
                    if (hero.stepTowards(-15, 140, 88, 140)) {
                        phase++;
                        // The bar enters from x -80 and stops at (width>>1)-40, which centres an
                        // 80-px-wide bar. For width 176 the stop is 48, reached after 13 steps
                        // (-80+130 = 50, clamped to 48).
                        barLeft = -80;
                        barY = (canvas.height - 80 >> 1) - 5;
                        return;
                    }
                } else if (phase == 3) {
                    barLeft += 10;
                    if (barLeft >= (canvas.width >> 1) - 40) {
                        barLeft = (canvas.width >> 1) - 40;
                        phase++;
                        return;
                    }
                } else if (phase >= 4 && phase <= 10) {
                    phase++;
                    return;
                } else if (phase == 11) {
                    barLeft += 10;
                    if (barLeft >= canvas.width) {
                        phase++;
                        return;
                    }
                } else if (phase == 12) {
                    cursorY -= 10;
                    if (cursorY <= 0) {
                        phase++;
                        // heroPanelY is reset here and then grows 2 px a tick in phase 13 until it
                        // exceeds the head image height plus 3.
                        heroPanelX = 5;
                        heroPanelY = 0;
                        return;
                    }
                } else if (phase == 13) {
                    heroPanelY += 2;
                    if (heroPanelY > playerHeadImage.getHeight() + 3) {
                        phase++;
                        return;
                    }
                }
            }
        } else if (!DialogueData.dialogueFlags[count][0]) {
            if (DialogueData.dialogueFlags[count][1]) {
                // Skips the sequence: active makes paintScene drop the next frame, so the
                // unfinished cutscene frame is not drawn after the state change.
                if (GameCanvas.isJustPressed(2048)) {
                    count++;
                    active = true;
                    setState((byte) 0);
                    return;
                }
                if (phase == 0) {
                    // Grows past the box position to half height, then phase 1 pulls it back up to
                    // (height-80)/2, which gives an overshoot-and-settle drop.
                    cursorY += 10;
                    if (cursorY >= canvas.height >> 1) {
                        phase++;
                        return;
                    }
                } else if (phase == 1) {
                    cursorY -= 10;
                    if (cursorY <= canvas.height - 80 >> 1) {
                        cursorY = canvas.height - 80 >> 1;
                        phase++;
                        return;
                    }
                } else if (phase == 2) {
                    groundLine--;
                    if (groundLine < -scrollDelta * (GameCanvas.fontHeight + 3) + (canvas.height - 80 >> 1)) {
                        count++;
                        setState((byte) 0);
                        return;
                    }
                }
            } else if (!DialogueData.dialogueFlags[count][1]) {
                // While isReady is set, paintMain draws the wipe. The countdown takes 16 ticks,
                // then randomPhase is picked from 0 to 2 as the remainder of a non-negative draw
                // modulo 3.
                if (isReady) {
                    if (countdown < 16) {
                        countdown++;
                        return;
                    }
                    isReady = false;
                    countdown = 16;
                    randomPhase = ResourceLoader.nextPositiveInt() % 3;
                    return;
                }
                if (GameCanvas.isJustPressed(2048)) {
                    count++;
                    buildDrawQueue();
                    setState((byte) 0);
                    // Mode 0, sub-mode 0 also resets the confirm fields (moveTimer, hoveredSlot,
                    // confirmIndex) as the cutscene ends.
                    if (mode == 0 && subMode == 0) {
                        isConfirm = true;
                        moveTimer = 0;
                        hoveredSlot = -1;
                        confirmIndex = 0;
                        return;
                    }
                    if (mode != 1 && subMode == 5) {
                        return;
                    }
                } else {
                    if (phase == 1) {
                        for (int i = 0; i < gridLines.length; i++) {
                            // Each line moves 10 to 24 px per tick (remainder 0-14 plus 10), so
                            // lines reach the edge at different times.
                            gridLines[i][0] += (ResourceLoader.nextPositiveInt() % 15) + 10;
                        }
                        for (int i = 0; i < borderLines.length; i++) {
                            borderLines[i][0] += (ResourceLoader.nextPositiveInt() % 15) + 10;
                        }
                        int allBelow = 1;
                        // Only gridLines is checked: phase 2 begins when every grid line x is at
                        // least canvas width, whatever borderLines hold.
                        for (int idx = 0; idx < gridLines.length; idx++) {
                            if (gridLines[idx][0] < canvas.width) {
                                allBelow = 0;
                                break;
                            }
                        }
                        if (allBelow == 1) {
                            phase++;
                        }
                        return;
                    }
                    if (phase == 3) {
                        if (GameCanvas.isJustPressed(65536) || GameCanvas.isJustPressed(32)) {
                            // Each confirm press moves the text 51 px left. rows is
                            // labels.length/3 rounded up, and the page ends when dialogueY reaches
                            // 146-51*rows. With 7 labels, rows is 3 and the limit is -7, so three
                            // presses leave 146-153 = -7 and end the page.
                            dialogueY -= 51;
                            int length = labels.length;
                            int rows = length / 3;
                            int rem;
                            if ((rem = length % 3) > 0) {
                                rows++;
                            }
                            if (dialogueY <= 146 - 51 * rows) {
                                // scrollDelta counts the pages left. At zero the cutscene
                                // finishes, and otherwise the next dialogue line is loaded.
                                scrollDelta--;
                                if (scrollDelta <= 0) {
                                    count++;
                                    buildDrawQueue();
                                    setState((byte) 0);
                                    // Clears input so the press that ended the cutscene is not
                                    // read again by the next state.
                                    GameCanvas.resetInput();
                                    if (mode == 0 && subMode == 0) {
                                        isConfirm = true;
                                        moveTimer = 0;
                                        hoveredSlot = -1;
                                        confirmIndex = 0;
                                        return;
                                    }
                                    if (mode != 1 && subMode == 5) {
                                        return;
                                    }
                                } else {
                                    tickOffset++;
                                    String line = DialogueData.dialogueLines[tickOffset];
                                    // The first character must be a digit, or parseInt throws
                                    // NumberFormatException. The rest is wrapped to four times the
                                    // width of that wide glyph, and dialogueY is reset for the new
                                    // page.
                                    speakerIndex = Integer.parseInt(line.substring(0, 1));
                                    labels = wrapText(line.substring(1), GameCanvas.font.charWidth('\u662f') << 2);
                                    dialogueY = 146;
                                    // These are reference comparisons. A trigger fires when the
                                    // current entry is the same String object as slot 29 or slot
                                    // 67 of dialogueLines.
                                    if (speakerIndex == 2 && line == DialogueData.dialogueLines[29]) {
                                        setSwayMode((byte) 3);
                                    }
                                    if (speakerIndex == 4 && line == DialogueData.dialogueLines[67]) {
                                        canvas.playSound(5, -1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Menu over optionLabels. One key restores lastState unless it is -1, two key pairs move
     * pauseIndex with wrap-around, and the confirm keys act on pauseIndex 0 to 3. The draw
     * queue is rebuilt every tick first.
     */
    private void updatePause() {
        buildDrawQueue();
        if (GameCanvas.isJustPressed(262144)) {
            if (lastState != -1) {
                state = lastState;
            }
            return;
        }
        // Moving up from 0 wraps to the last option, for example 3 with four labels, and moving
        // down past the last wraps to 0.
        if (!GameCanvas.isJustPressed(4) && !GameCanvas.isJustPressed(16384)) {
            if (!GameCanvas.isJustPressed(256) && !GameCanvas.isJustPressed(32768)) {
                if (GameCanvas.isJustPressed(32) || GameCanvas.isJustPressed(65536) || GameCanvas.isJustPressed(131072)) {
                    // Copies the field before the switch, so case 0 resumes with the value held at
                    // confirm time.
                    byte lastState = this.lastState;
                    switch (pauseIndex) {
                        case 0:
                            // Resumes the paused state and clears input and selectHeld so the
                            // confirm press does not leak into gameplay.
                            state = lastState;
                            GameCanvas.resetInput();
                            GameCanvas.selectHeld = false;
                            break;
                        case 1:
                            canvas.menuCursor = 0;
                            canvas.setState((byte) 8);
                            canvas.setConfirmChoice((byte) 1);
                            break;
                        case 2:
                            canvas.menuCursor = 0;
                            enterMode(mode);
                            canvas.setState((byte) 4);
                            canvas.phase = 1;
                            canvas.setMenuPhase(0);
                            canvas.setConfirmChoice((byte) 1);
                            break;
                        case 3:
                            enterMode(mode);
                            canvas.menuIndex = 1;
                            canvas.setState((byte) 4);
                            canvas.phase = 3;
                            canvas.setMenuPhase(0);
                            canvas.playSound(4, 1);
                            break;
                    }
                }
            } else {
                pauseIndex++;
                if (pauseIndex > optionLabels.length - 1) {
                    pauseIndex = 0;
                }
            }
        } else {
            pauseIndex--;
            if (pauseIndex < 0) {
                pauseIndex = optionLabels.length - 1;
            }
        }
    }

    /**
     * Acts only in phase 1. Both key paths raise mode, keep hero.progress in bossHealth, enable
     * actors 1 to 7 and switch to state 6. Only the first path writes the save slot.
     */
    private void startSetup() {
        if (phase == 1) {
            int progress = hero.progress;
            if (GameCanvas.isJustPressed(131072) || GameCanvas.isJustPressed(65536)) {
                mode++;
                bossHealth = progress;
                writeSaveSlot("mythSetup", mode, progress, ResourceLoader.hardMode, false);
                // Starts at 1, so slot 0's enabled flag is left as it was.
                for (int i = 1; i < actors.length; i++) {
                    actors[i].enabled = true;
                }
                setState((byte) 6);
                return;
            }
            if (GameCanvas.isJustPressed(262144)) {
                mode++;
                bossHealth = progress;
                for (int i = 1; i < actors.length; i++) {
                    actors[i].enabled = true;
                }
                setState((byte) 6);
            }
        }
    }

    /**
     * Phase 0 lowers backY 20 px a tick to 104, which takes six ticks from 0 (120 clamped). Phase
     * 1 waits for a key, phase 2 moves cursorY to half height, and phase 3 hands over to the
     * canvas. A held key skips phase 0 early.
     */
    private void updateWalk() {
        buildDrawQueue();
        if (phase == 0) {
            if (canvas.isHeld(32) || canvas.isHeld(65536)) {
                phase++;
                return;
            }
            backY += 20;
            if (backY >= 104) {
                backY = 104;
                phase++;
            }
        } else if (phase == 1) {
            if (canvas.isHeld(32) || canvas.isHeld(65536)) phase++;
        } else if (phase == 2) {
            cursorY += 10;
            if (cursorY >= canvas.height / 2) {
                cursorY = canvas.height / 2;
                phase++;
            }
        } else if (phase == 3) {
            // phase is not raised here, so these canvas calls run again on every tick that still
            // reaches this method.
            canvas.setState((byte) 4);
            canvas.menuIndex = 0;
            canvas.gameStarted = false;
            canvas.phase = 3;
            canvas.setMenuPhase(0);
            enterMode(mode);
            canvas.stopCurrentPlayer();
            canvas.playSound(4, 1);
        }
    }

    /**
     * Phase 0 is a timer, phase 1 scrolls the text up 2 px a tick, and phase 3 waits for
     * selectHeld before saving and returning to the canvas menu. Phase 2 has no branch here.
     */
    private void updateReturn() {
        if (phase == 0) {
            // counts up until the value wraps around to -134217728
            fadeColor += 134217728;
            // Starting from 0, the value passes Integer.MIN_VALUE after 16 additions and reaches
            // -2^27 after 31, so phase 0 lasts 31 ticks.
            if (fadeColor == -134217728) {
                fadeColor = 0;
                phase = 1;
            }
        } else if (phase == 1) {
            labelY -= 2;
            // Ends when the text block of scrollDelta lines, each fontHeight+3 px, has scrolled
            // fully past its start. It then seeds the fields for the next phase.
            if (labelY <= -(GameCanvas.fontHeight + 3) * scrollDelta) {
                phase++;
                slideX = 40;
                slideY = 149;
                introX = -100;
                introY = 26;
            }
        } else if (phase == 3 && GameCanvas.selectHeld) {
            GameCanvas.selectHeld = false;
            canvas.menuIndex = 0;
            canvas.setState((byte) 4);
            canvas.menuIndex = 0;
            canvas.phase = 3;
            canvas.setMenuPhase(0);
            canvas.gameStarted = false;
            // Saves with the last flag true, unlike the false write in startSetup.
            writeSaveSlot("mythSetup", mode, hero.progress, ResourceLoader.hardMode, true);
            enterMode(mode);
            canvas.stopCurrentPlayer();
            canvas.playSound(4, 1);
        }
    }

    private void resetStage() {
        advanceLoadState(mode);
    }

    public final void paintScene(Graphics graphics) {
        if (active) {
            active = false;
            return;
        }
        // Each case draws back to front: scene first, then units, the tile layer, the HUD, and
        // overlays last.
        switch (state) {
            case 0:
                paintMain(graphics);
                return;
            case 1:
                drawScene(graphics, mode, subMode, scrollX);
                paintIntro(graphics);
                return;
            case 2:
                drawScene(graphics, mode, subMode, scrollX);
                drawSavePrompt(graphics);
                return;
            case 3:
                drawScene(graphics, mode, subMode, scrollX);
                drawStage(graphics);
                return;
            case 4:
                drawScene(graphics, mode, subMode, scrollX);
                drawUnits(graphics);
                paintBackground(graphics);
                drawHud(graphics);
                drawPhaseBackground(graphics);
                return;
            case 5:
                // Redraws whichever screen was paused so the menu appears on top of it. A
                // lastState outside 0, 1, 3, 4 and 7 gives the menu over nothing.
                if (lastState == 0) {
                    paintMain(graphics);
                } else if (lastState == 1) {
                    drawScene(graphics, mode, subMode, scrollX);
                    paintIntro(graphics);
                } else if (lastState == 7) {
                    drawScene(graphics, mode, subMode, scrollX);
                    drawUnits(graphics);
                    paintBackground(graphics);
                    drawHud(graphics);
                    paintResult(graphics);
                } else if (lastState == 4) {
                    drawScene(graphics, mode, subMode, scrollX);
                    drawUnits(graphics);
                    paintBackground(graphics);
                    drawHud(graphics);
                    drawPhaseBackground(graphics);
                } else if (lastState == 3) {
                    drawScene(graphics, mode, subMode, scrollX);
                    drawStage(graphics);
                }
                drawMenu(graphics);
                return;
            case 6:
                drawProgress(graphics);
                return;
            case 7:
                drawScene(graphics, mode, subMode, scrollX);
                drawUnits(graphics);
                paintBackground(graphics);
                drawHud(graphics);
                paintResult(graphics);
                drawIcon(graphics, 4, canvas.height - 9);
                break;
            default:
                break;
        }
    }

    /**
     * Draws three images and two numbers, then moves them one phase step. Phase 0 slides itemImage
     * from -63 to 58 in 7 ticks. Phase 1 moves the x values targetY and startX from -48 to 44 in 5
     * ticks. Phase 2 pulls the numbers' right edges from 208 and 192 in to 132 in 4 ticks. After
     * phase 3, nothing moves.
     */
    private void paintResult(Graphics graphics) {
        graphics.setClip(0, 0, canvas.width, canvas.height);
        graphics.drawImage(itemImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(comboRewardImage, targetY, homeX, Graphics.TOP | Graphics.LEFT);
        drawNumber(graphics, digitImage, resultBonus, groundY, edgeY, 0);
        graphics.setClip(0, 0, canvas.width, canvas.height);
        graphics.drawImage(comboCountImage, startX, startY, Graphics.TOP | Graphics.LEFT);
        drawNumber(graphics, digitImage, resultStreak, endX, targetX, 0);
        if (phase == 0) {
            offsetX += 20;
            if (offsetX > 58) {
                offsetX = 58;
                phase++;
            }
        } else if (phase == 1) {
            targetY += 20;
            startX += 20;
            if (targetY > 44) {
                targetY = 44;
                startX = 44;
                phase++;
            }
        } else if (phase == 2) {
            groundY -= 20;
            endX -= 20;
            if (groundY < 132) {
                groundY = 132;
                // Both numbers end right-aligned at x 132, one above the other.
                endX = 132;
                phase++;
            }
        }
    }

    // draws the digits right-aligned, ending at x
    private void drawNumber(Graphics graphics, Image image, int value, int x, int y, int pad) {
        // With pad 1, single digits get a leading zero, so 7 gives "07". A negative value would
        // put '-' into parseInt and throw NumberFormatException.
        String prefix = "";
        if (value < 10 && pad == 1) {
            prefix = "0";
        }

        char[] chars = (prefix + String.valueOf(value)).toCharArray();
        int index = 0;
        for (int i = chars.length - 1; i > -1; i--) {
            // Digit d is taken from source x 8*d of an 8-px-wide strip. Character i goes to
            // x-8*(len-i), so for "07" the '7' is at x-8 and the '0' at x-16.
            ResourceLoader.drawTransformed(graphics, image, 8 * Integer.parseInt(String.valueOf(chars[i])), 0, 8, 8, x - (8 * (chars.length - i)), y, ResourceLoader.transformNone);
        }

    }

    private void paintMain(Graphics graphics) {
        drawScene(graphics, mode, subMode, scrollX);
        drawUnits(graphics);
        paintBackground(graphics);
        drawHud(graphics);
        drawIcon(graphics, 4, canvas.height - 9);
        // The wipe is drawn last so it covers the whole main screen while the countdown runs.
        if (isReady) {
            drawWipe(graphics);
        }
    }

    private void paintBackground(Graphics graphics) {

        // The tile layer goes over the units and under the HUD, shifted by -scrollX like the
        // sprites.
        drawLayer(graphics, collisionLayer, cameraX, cameraEndX, -scrollX, 12, 176, canvas.height, false);

        if (mode == 0) {
            // Four 96-px hedges, each 16+32+32+16 wide, sit end to end from world x 0 to 384.
            paintHedge(graphics, 0 - scrollX, canvas.height);
            paintHedge(graphics, 96 - scrollX, canvas.height);
            paintHedge(graphics, 192 - scrollX, canvas.height);
            paintHedge(graphics, 288 - scrollX, canvas.height);
        }

        if (mode == 2) {
            paintFlags(graphics, scrollX);
        }
    }

    private void drawSprite(Graphics graphics, Image image, short[] frame, short[] pos, int scroll) {
        // Culls horizontally: drawn only when the world span pos[0]..pos[0]+w overlaps the visible
        // span scroll..scroll+width. Anchor (448,80) with a 20-px-high frame draws with its top at
        // y 60-swayOffset.
        if (pos[0] <= scroll + canvas.width && pos[0] + frame[2] >= scroll) {
            ResourceLoader.drawTransformed(graphics, image, frame[0], frame[1], frame[2], frame[3], pos[0] - scroll, pos[1] - frame[3] - swayOffset, ResourceLoader.transformNone);
        }
    }

    private void drawSprites(Graphics graphics, Image image, short[] frame, short[][] pos, int scroll) {
        for (int i = 0; i < pos.length; i++) {
            if (pos[i][0] <= scroll + canvas.width && pos[i][0] + frame[2] >= scroll) {
                ResourceLoader.drawTransformed(graphics, image, frame[0], frame[1], frame[2], frame[3], pos[i][0] - scroll, pos[i][1] - frame[3] - swayOffset, ResourceLoader.transformNone);
            }
        }
    }

    // each sign is a column of five tiles stacked upwards
    private void drawSigns(Graphics graphics, int scroll) {
        for (int idx = 0; idx < iconRects.length; idx++) {
            // Culling uses one tile's width. The five tiles are placed 13 px apart although each
            // is hudOffsets[3] px tall, so neighbouring tiles overlap.
            if (iconRects[idx][0] <= scroll + canvas.width && iconRects[idx][0] + hudOffsets[2] >= scroll) {
                int x = iconRects[idx][0] - scroll;
                int y = iconRects[idx][1] - swayOffset - hudOffsets[3];
                for (int row = 0; row < 5; row++) {
                    ResourceLoader.drawTransformed(graphics, bgImage, hudOffsets[0], hudOffsets[1], hudOffsets[2], hudOffsets[3], x, y, ResourceLoader.transformNone);
                    y -= 13;
                }
            }
        }
    }

    private void paintHills(Graphics graphics, int scroll) {
        // Draw order sets overlap: later groups cover earlier ones where their rectangles meet.
        drawSprites(graphics, bgImage, buttonRect, buttonRects, scroll);
        drawSprites(graphics, bgImage, hudRect, hudRects, scroll);
        drawSprites(graphics, bgImage, panelRect, panelRects, scroll);
        drawSprites(graphics, bgImage, menuRect, menuRects, scroll);
        drawSprites(graphics, bgImage, titleRect, titleRects, scroll);
    }

    private void paintBushes(Graphics graphics, int scroll) {
        int variant = blinkCounter & 1;
        drawSprites(graphics, bgImage, boxRects[variant], markerRects, scroll);
    }

    private void paintTrees(Graphics graphics, int scroll) {
        // phase4 runs 0 to 3 and mirrored runs 3 to 0. Positions with flagTable 1 use the reversed
        // order, so when blinkCounter is 5 they show frame 2 while the others show frame 1.
        int phase4 = blinkCounter & 3;
        int mirrored = 3 - phase4;
        for (int i = 0; i < labelRects.length; i++) {
            int variant = flagTable[i] == 0 ? phase4 : mirrored;
            drawSprite(graphics, bgImage, digitRects[variant], labelRects[i], scroll);
        }
    }

    private void paintFlags(Graphics graphics, int scroll) {
        paintTrees(graphics, scroll);
        drawSprites(graphics, bgImage, gaugeRect, gaugeRects, scroll);
        int frame;
        // The bar sprites appear only on odd blinkCounter values, so they blink every other step.
        if ((frame = blinkCounter & 1) == 1) {
            drawSprites(graphics, bgImage, barRect, barRects, scroll);
        }
    }

    // cycles through three hedge shapes on successive calls
    private void paintHedge(Graphics graphics, int x, int y) {
        // Shapes 0 and 1 are four pieces, two 16-px caps around a 64-px middle, mirrored with
        // transformFlipX on the right. Shape 2 draws one 48x32 piece and its mirror.
        if (hedgeShape == 0) {
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 208, 16, 16, x, y - 16, ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, bgImage, 16, 192, 32, 32, x + 16, y - 32, ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, bgImage, 16, 192, 32, 32, x + 48, y - 32, ResourceLoader.transformFlipX);
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 208, 16, 16, x + 80, y - 16, ResourceLoader.transformFlipX);
        } else if (hedgeShape == 1) {
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 240, 16, 16, x, y - 16, ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, bgImage, 16, 224, 32, 32, x + 16, y - 32, ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, bgImage, 16, 224, 32, 32, x + 48, y - 32, ResourceLoader.transformFlipX);
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 240, 16, 16, x + 80, y - 16, ResourceLoader.transformFlipX);
        } else if (hedgeShape == 2) {
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 256, 48, 32, x, y - 32, ResourceLoader.transformNone);
            ResourceLoader.drawTransformed(graphics, bgImage, 0, 256, 48, 32, x + 48, y - 32, ResourceLoader.transformFlipX);
        }
        hedgeShape++;
        if (hedgeShape > 2) {
            hedgeShape = 0;
        }
    }

/*
 * Paints the game's scripted scenes: cut-scenes with black letterbox bars and caption lines, an
 * in-game dialogue box with a translucent band, speaker portrait and name, the hero's status panel
 * and bars, a level-up effect and a save prompt. drawScene chooses what to paint from the pair of
 * flags in DialogueData.dialogueFlags[count], then from phase. Several branches advance phase, or
 * count, while painting, so each repaint moves the scene forward. Fields such as cursorX/cursorY,
 * labels, dialogueY, mode and speakerIndex are shared state that must hold valid values before the
 * phase that reads them is drawn.
 */


    /**
     * Draws units first and the scene layer over them, then the icon, then the wipe; later draws
     * cover earlier ones, so this order sets what stays visible.
     */
    private void paintIntro(Graphics g) {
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
                        g.drawString(labels[i], labelX + (i == 0 ? -72 : -72) - 8, groundLine + (GameCanvas.fontHeight + 3) * i, Graphics.TOP | Graphics.LEFT);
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
                    drawPlayerPanel(g, heroPanelX, heroPanelY, hero.anchor / 4, hero.tag / 4);
                } else if (phase == 14) {
                    drawPlayerPanel(g, heroPanelX, heroPanelY, hero.anchor / 4, hero.tag / 4);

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
                    drawPlayerPanel(g, heroPanelX, heroPanelY, hero.anchor / 4, hero.tag / 4);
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
                        g.drawString(labels[i], labelX + (i == 0 ? -72 : -72) - 8, groundLine + (GameCanvas.fontHeight + 3) * i, Graphics.TOP | Graphics.LEFT);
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
                    // to phase 3 with dialogueY back at 146.
                    g.setClip(0, 142, 176, 70);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.setARGBColor(colorPalette[mode][0]);
                    g.fillRect(0, 142, 176, 70);

                    g.setColor(colorPalette[mode][1]);
                    for (int i = 0; i < borderLines.length; i++) {
                        g.drawLine(0, borderLines[i][1], borderLines[i][0], borderLines[i][1]);
                    }

                    if (speakerIndex != 0 && speakerIndex != 1) {
                        if (speakerIndex != 6) {
                            // speaker portrait on the right
                            g.setClip(121, canvas.height - 44 - 50, 45, 50);
                            g.drawImage(cursorImage, angleTable[speakerIndex] + 121, canvas.height - 44, Graphics.LEFT | Graphics.BOTTOM);
                            // For speaker 3 the name is centred two character widths in from x 176
                            // (152 if a character is 12 pixels wide); other right-side speakers
                            // use 144.
                            int nameX = 176 - GameCanvas.font.charWidth('是') * 2;
                            if (speakerIndex != 3) {
                                nameX = 144;
                            }
                            drawOutlinedText(g, DialogueData.speakerNames[speakerIndex], nameX, canvas.height - 44 + 2, 0xfce476, 0, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        // speaker portrait on the left
                        g.setClip(5, canvas.height - 44 - 50, 45, 50);
                        g.drawImage(cursorImage, angleTable[speakerIndex] + 5, canvas.height - 44, Graphics.LEFT | Graphics.BOTTOM);
                        drawOutlinedText(g, DialogueData.speakerNames[speakerIndex], 28, canvas.height - 44 + 2, 0xfce476, 0, Graphics.TOP | Graphics.HCENTER);
                    }

                    phase++;
                    dialogueY = 146;
                } else if (phase == 3) {
                    // Phase 3 repaints the band, portrait, name and text on every frame, so moving
                    // dialogueY scrolls the text.
                    g.setClip(0, 142, 176, 70);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.setARGBColor(colorPalette[mode][0]);
                    g.fillRect(0, 142, 176, 70);

                    g.setColor(colorPalette[mode][1]);
                    for (int i = 0; i < borderLines.length; i++) {
                        g.drawLine(0, borderLines[i][1], borderLines[i][0], borderLines[i][1]);
                    }
                    if (speakerIndex != 0 && speakerIndex != 1) {
                        if (speakerIndex == 6) {
                            g.setColor(0xffffff);
                            // The 51-pixel clip over 17-pixel line spacing shows three lines at a
                            // time.
                            g.setClip(0, 146, canvas.width, 51);
                            for (int i = 0; i < labels.length; i++) {
                                g.drawString(labels[i], canvas.width >> 1, dialogueY + i * 17, Graphics.TOP | Graphics.HCENTER);
                            }
                            // "more text" arrow while the text is still scrolling
                            if (scrollDelta != 0 || dialogueY < 146 - labels.length * GameCanvas.fontHeight) {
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
                            g.drawImage(cursorImage, angleTable[speakerIndex] + 121, canvas.height - 44, Graphics.LEFT | Graphics.BOTTOM);
                            int nameX = 176 - GameCanvas.font.charWidth('是') * 2;
                            if (speakerIndex != 3) {
                                nameX = 144;
                            }
                            drawOutlinedText(g, DialogueData.speakerNames[speakerIndex], nameX, canvas.height - 44 + 2, 0xfce476, 0, Graphics.TOP | Graphics.HCENTER);

                            g.setColor(0xffffff);
                            // With the portrait on the right, the text runs in a 100-pixel column
                            // from x 5.
                            g.setClip(5, 146, 100, 51);
                            for (int i = 0; i < labels.length; i++) {
                                g.drawString(labels[i], 5, dialogueY + i * 17, Graphics.LEFT | Graphics.TOP);
                            }
                            if (scrollDelta != 0 || dialogueY < 146 - labels.length * GameCanvas.fontHeight) {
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
                        g.drawImage(cursorImage, angleTable[speakerIndex] + 5, canvas.height - 44, Graphics.LEFT | Graphics.BOTTOM);
                        drawOutlinedText(g, DialogueData.speakerNames[speakerIndex], 28, canvas.height - 44 + 2, 0xfce476, 0, Graphics.TOP | Graphics.HCENTER);

                        g.setColor(0xffffff);
                        // With the portrait on the left, the text column starts at x 90.
                        g.setClip(90, 146, 100, 51);
                        for (int i = 0; i < labels.length; i++) {
                            g.drawString(labels[i], 90, dialogueY + i * 17, Graphics.LEFT | Graphics.TOP);
                        }
                        if (scrollDelta != 0 || dialogueY < 146 - labels.length * GameCanvas.fontHeight) {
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
        if (isReady) {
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
            drawOutlinedText(g, "杰克 X " + heroLives, x + 35 + 5, y - 3 - 9 - 5 + 3, 0xfce476, 0, Graphics.BASELINE | Graphics.LEFT);
            return;
        }
        drawOutlinedText(g, "蒙毅 X " + heroLives, x + 35 + 5, y - 3 - 9 - 5 + 3, 0xfce476, 0, Graphics.BASELINE | Graphics.LEFT);
    }

    private void drawUnitSlot(Graphics g, int x, int y, int barLength, int currentBars, int slot) {
        // Only slot 1 shows a portrait: type 11 to 13 shows the frame at image x 70, 14 shows
        // 105, and any other value shows none.
        if (slot == 1) {
            g.setClip(x, y - 30, 35, 30);
            if (actors[1].type != 11 && actors[1].type != 12 && actors[1].type != 13) {
                if (actors[1].type == 14) {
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
        drawOutlinedText(g, DialogueData.unitNames[actors[slot].type],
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
                int a1 = a5 - GameCanvas.fontHeight;
                // The blink sprite, rotated 90 degrees, is drawn on every third call.
                if (animTick % 3 == 0) {
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.drawImage(blinkImage, a0, a1, Graphics.BOTTOM | Graphics.HCENTER, ResourceLoader.transform90);
                }
                animTick++;
                // raise the hero's bars step by step up to the new level's value
                int tag = actors[0].tag;
                int temp = BattleActor.LEVEL_PROGRESS[BattleActor.rank][1];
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
     * outlineColor draws the eight 1-pixel-offset copies, fillColor the centre copy, and
     * anchor is the anchor flags for all nine drawString calls.
     */
    public final void drawOutlinedText(Graphics g, String txt, int x, int y, int outlineColor, int fillColor, int anchor) {
        g.setClip(0, 0, canvas.width, canvas.height);
        g.setColor(outlineColor);
        g.drawString(txt, x - 1, y - 1, anchor);
        g.drawString(txt, x + 0, y - 1, anchor);
        g.drawString(txt, x + 1, y - 1, anchor);
        g.drawString(txt, x - 1, y + 0, anchor);
        g.drawString(txt, x + 1, y + 0, anchor);
        g.drawString(txt, x - 1, y + 1, anchor);
        g.drawString(txt, x + 0, y + 1, anchor);
        g.drawString(txt, x + 1, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(txt, x, y, anchor);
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

/*
 * Runs one battle screen: it keeps pools of actors, bullets, effects and a boss, updates them, and
 * paints them in order of their Y so that lower sprites cover higher ones. Each frame,
 * buildDrawQueue must fill actorTimers before drawUnits reads it, because drawUnits clears each
 * row and resets drawCount as it goes. drawScene scrolls the tile map with two pairs of off-screen
 * images, swapping between the two in each pair and painting only the tile columns that newly come
 * into view. swayOffset is the vertical sway offset: setSwayMode(3) sets it to 4,
 * swayStep changes it, and drawScene adds it to layer Y positions. phase chooses which branch
 * drawStage and drawPhaseBackground paint, and randomPhase with countdown shapes the wipe drawn by
 * drawWipe.
 */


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
            // Covers the whole screen, passing fadeColor as fillQuad's last argument, the slot
            // drawMenu fills with a colour.
            fillQuad(graphics, 0, 0, canvas.width, canvas.height, fadeColor);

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
            canvas.drawSprite(graphics, canvas.mdatEntries[0][(canvas.mdatEntries[0]).length - 1], slideX + canvas.width, slideY, false);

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

            canvas.drawSprite(graphics, canvas.mdatEntries[0][(canvas.mdatEntries[0]).length - 1], slideX + canvas.width, slideY, false);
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
     * (anchor 17 is TOP plus HCENTER), with the pauseIndex row in the brighter colour.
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
            if (row == pauseIndex) {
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
     * ignored for actors, and only actor 0 is held back by entranceStep.
     */
    private void updateUnits() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                if (actors[i].enabled) {
                    continue;
                }

                if ((mode == 0) && (subMode == 0)) {
                    if (i == 0) {
                        if ((entranceStep < 3) || (entranceStep > 27)) {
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

        drawPlayerPanel(graphics, heroPanelX, heroPanelY, hero.anchor / 4, hero.tag / 4);

        int i1 = hero.progress;
        drawNumber(graphics, digitImage, i1, canvas.width - 10, heroPanelY - 25, 0);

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
            if ((i4 = findFreeEffect()) == -1) {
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
                    // 75 or more give nothing. hero.anchor must not be zero.
                    int therand = (i8 * hero.tag) / hero.anchor;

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
                    int i10 = (i9 * hero.tag) / hero.anchor;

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

        if ((i4 = findFreeEffect()) == -1) {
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
    private int findFreeEffect() {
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

    public final void setSwayMode(byte swayMode) {
        this.swayMode = swayMode;

        if (swayMode == 3) {
            swayOffset = 4;
        }
    }

    // steps the vertical sway offset applied when drawing the layers
    private void swayStep(int step) {
        // Step 1 grows the swing 0, 1, -2, 2, -3, 3, -4, then bounces between 4 and -4. Step 2
        // mirrors the offset. Step 3 shrinks it 4, -3, 3, -2, 2, -1, 1, 0, and on reaching 0 it
        // clears the sway mode.
        switch (step) {
            case 1:
                if (swayOffset == 0) {
                    swayOffset = 1;
                } else if (Math.abs(swayOffset) < 4) {
                    if (swayOffset < 0) {
                        swayOffset = -swayOffset;
                    } else if (swayOffset > 0) {
                        swayOffset = -(swayOffset + 1);
                    } else {
                        swayOffset = -(swayOffset - 1);
                    }
                } else {
                    if (Math.abs(swayOffset) == 4) {
                        swayOffset = -swayOffset;
                    }
                }

                break;

            case 2:
                swayOffset = -swayOffset;
                break;

            case 3:
                if (swayOffset < 0) {
                    swayOffset = -swayOffset;
                } else {
                    if (swayOffset > 0) {
                        swayOffset = -(swayOffset - 1);
                    } else {
                        swayOffset = -(swayOffset + 1);
                    }
                }

                if (swayOffset == 0) {
                    setSwayMode((byte) 0);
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
        // shifted down by layerIndex more bits. cameraEndX and backCameraEndX are the last visible columns
        // plus one. For example, scrollX 320 gives columns 20 and 5, and ends 32 and 17.
        cameraX = scrollX >> 4;
        backCameraX = cameraX >> layerIndex;
        cameraEndX = ((scrollX + 176) >> 4) + 1;
        backCameraEndX = (((scrollX >> layerIndex) + 176) >> 4) + 1;

        if (paintedCameraX == -1) {
            paintedCameraX = cameraX;
        }
        if (paintedBackCameraX == -1) {
            paintedBackCameraX = backCameraX;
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
            paintedCameraX = cameraX;
            paintedBackCameraX = backCameraX;

            drawRowStrip(backGraphics[0], activeLayer, hitBoxTable[tileBank][0], backCameraX, backCameraEndX, 0, -bgSpeedX[sceneIndex], bgWidth, bgHeight, true);
            backGraphics[1].setClip(0, 0, bgWidth, bgHeight);
            backGraphics[1].drawImage(backBuffers[0], 0, 0, 20);

            drawRowStrip(fgGraphics[0], spawnLayer, hitBoxTable[spriteBank][1], cameraX, cameraEndX, 0, -bgSpeedY[sceneIndex], fgWidth, fgHeight, true);
            fgGraphics[1].setClip(0, 0, fgWidth, fgHeight);
            fgGraphics[1].drawImage(fgFrames[0], 0, 0, 20);
        } else {
            int dx = Math.abs(cameraX - paintedCameraX);
            int dy = Math.abs(backCameraX - paintedBackCameraX);

            if (cameraX != paintedCameraX) {
                // Moving by whole columns switches buffers. The old image is copied across,
                // shifted by dx tiles, and only the dx columns now showing on the leading edge are
                // painted. Moving right by 1 shifts by -16 pixels and paints column cameraEndX - 1.
                fgIndex = (fgIndex == 0) ? 1 : 0;

                fgGraphics[fgIndex].setClip(0, 0, fgWidth, fgHeight);

                if (cameraX > paintedCameraX) {
                    fgGraphics[fgIndex].drawImage(fgFrames[1 - fgIndex], -(dx << 4), 0, 20);
                    drawColumnStrip(fgGraphics[fgIndex], spawnLayer, hitBoxTable[spriteBank][1], cameraX, cameraEndX - dx, cameraEndX, 0, -bgSpeedY[sceneIndex], fgWidth, fgHeight, true);
                } else if (cameraX < paintedCameraX) {
                    fgGraphics[fgIndex].drawImage(fgFrames[1 - fgIndex], dx << 4, 0, 20);
                    drawColumnStrip(fgGraphics[fgIndex], spawnLayer, hitBoxTable[spriteBank][1], cameraX, cameraX, cameraX + dx, 0, -bgSpeedY[sceneIndex], fgWidth, fgHeight, true);
                }

                paintedCameraX = cameraX;
            }

            if (backCameraX != paintedBackCameraX) {
                bgIndex = (bgIndex == 0) ? 1 : 0;
                backGraphics[bgIndex].setClip(0, 0, bgWidth, bgHeight);

                if (backCameraX > paintedBackCameraX) {
                    backGraphics[bgIndex].drawImage(backBuffers[1 - bgIndex], -(dy << 4), 0, 20);
                    drawColumnStrip(backGraphics[bgIndex], activeLayer, hitBoxTable[tileBank][0], backCameraX, backCameraEndX - dy, backCameraEndX, 0, -bgSpeedX[sceneIndex], bgWidth, bgHeight, true);
                } else if (backCameraX < paintedBackCameraX) {
                    backGraphics[bgIndex].drawImage(backBuffers[1 - bgIndex], dy << 4, 0, 20);
                    drawColumnStrip(backGraphics[bgIndex], activeLayer, hitBoxTable[tileBank][0], backCameraX, backCameraX, backCameraX + dy, 0, -bgSpeedX[sceneIndex], bgWidth, bgHeight, true);
                }

                paintedBackCameraX = backCameraX;
            }
        }

        if ((sceneIndex == 4) && (sceneVariant == 3)) {
            drawLayer(graphics, foreLayer, cameraX, cameraEndX, -scrollX, swayOffset, 176, 208, false);
        } else {
            graphics.setClip(0, 0, 176, 220);
            // The remainder below 16 pixels is applied here. For example, a back scroll of 83 with
            // backCameraX 5 draws the buffer at x -3.
            graphics.drawImage(backBuffers[bgIndex], (backCameraX << 4) - (scrollX >> layerIndex), 0, 20);
        }

        graphics.setClip(0, 0, 176, 220);
        // swayOffset is added to the Y, so the sway moves the foreground and overlayLayer
        // together.
        graphics.drawImage(fgFrames[fgIndex], (cameraX << 4) - scrollX, hitboxHeights[sceneIndex] + swayOffset, 20);
        drawLayer(graphics, overlayLayer, cameraX, cameraEndX, -scrollX, -animOffsets[sceneIndex] + swayOffset, 176, 208, false);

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

/*
 * Loads a stage step by step and keeps the state for its tile layers, sprites and HUD images. It
 * also draws single tiles from a sheet, reads map grids from a package, and reads and writes a
 * nine-byte save record. The loader is a state machine keyed by loadStep, and every call to
 * advanceLoadState does one step. The order is stage images and layers (0-38), a state reset (40),
 * enemy and effect data (42-87), HUD images (90-98), and final setup (100), which sets loadStep
 * back to 0. While isDirty is set, most steps skip reloading and keep the data already held in the
 * fields.
 */



	/**
	 * Switches the active and collision pair of layers and forces a full redraw, because the
	 * buffered background no longer matches.
	 */
	private void setLayers(short[][] activeLayer, short[][] overlayLayer, int layerIdx) {
		this.activeLayer = activeLayer;
		this.overlayLayer = overlayLayer;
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
			entranceStep = 0;
			subMode = 0;
			wavesDone = 0;
			budget = 0;
			scrollX = 0;
			comboCounter = 0;
			blinking = false;
			swayOffset = 0;
			setSwayMode((byte) 0);

			for (int i = 0; i < spawnTable.length; i++) {
				spawnTable[i][0] = 0;
			}

			for (int i = 0; i < counters.length; i++) {
				counters[i] = 0;
			}

			heroLives = defaultHeroLives;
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
			heroPanelY = 0;
			// Uses the stageLayout row chosen by subMode, which step 40 set to 0.
			waveRow = stageLayout[stage][subMode][10];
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
					overlayLayer = null;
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

					overlayLayer = caseLayer;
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
					fgWidth = ((canvas.width / 16) + 1) * 16;
					fgHeight = bufferSizes[stage][1];

					for (int i = 0; i < 2; i++) {
						backBuffers[i] = Image.createImage(bgWidth, bgHeight);
						backGraphics[i] = backBuffers[i].getGraphics();
					}

					for (int i = 0; i < 2; i++) {
						fgFrames[i] = Image.createImage(fgWidth, fgHeight);
						fgGraphics[i] = fgFrames[i].getGraphics();
					}

					layerIndex = layerStart[stage];
				}

				// These view resets run even on a dirty reload, so the first frame draws
				// everything again from the top.
				paintedCameraX = -1;
				paintedBackCameraX = -1;
				needsRedraw = true;
				bgIndex = 0;
				fgIndex = 0;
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

/*
 * Keeps the state of one game session and draws its overlay pieces on a MIDP canvas. setState
 * prepares positions, phase counters and wrapped text lines for the state being entered, and reset
 * returns every field to its starting value before it enters state 6. The drawing helpers all go
 * through drawClipped, which copies one rectangle of a sprite sheet by clipping the whole image to
 * that rectangle. Markers live in slotData, which addMarker fills, drawMarkers reads and
 * clearMarkers empties. The hint overlay and the counter keep their blink and timeout counts
 * across frames in moveTimer, pageIndex and pageCount.
 */
	/**
	 * Reads the save record into ResourceLoader.byteBuffer at start-up and sets the saved-game
	 * flags from it, so the Load entry sees a save made in an earlier run. Returns whether the
	 * normal slot holds a save.
	 */
	public static final boolean loadSetting(String path) {
		ResourceLoader.byteBuffer = readSaveSlot(path);
		unlockFromSave();
		return ResourceLoader.normalSaveExists;
	}


	/**
	 * Does nothing when no save buffer is loaded. Java bytes are signed, so a stored value of 128
	 * or more reads as negative and leaves its flag unset.
	 */
	public static final void unlockFromSave() {
		if (ResourceLoader.byteBuffer == null)
			return;
		if (ResourceLoader.byteBuffer[0] > 0) {
			ResourceLoader.normalSaveExists = true;
		}
		if (ResourceLoader.byteBuffer[4] > 0) {
			ResourceLoader.hardSaveExists = true;
		}
	}

	/**
	 * Uses the same layout as readSaveValue: the mode byte sits at offset 4 and is followed by
	 * three value bytes when hardMode is set, otherwise at offset 0 followed by bytes 1 to 3.
	 */
	public final void readVersion() {
		if (ResourceLoader.hardMode) {
			mode = ResourceLoader.byteBuffer[4];
		} else {
			mode = ResourceLoader.byteBuffer[0];
		}
	}

	// 24-bit big-endian value from the save data
	public final int readSaveValue() {
		// Each byte is masked with 0xff so that a negative byte counts as 0 to 255 and does not
		// sign-extend. For example, bytes 0x01, 0x02, 0x03 give 3 + 2*256 + 1*65536 = 66051.
		int value = 0;
		if (ResourceLoader.hardMode) {
			value = (int) (ResourceLoader.byteBuffer[7] & 0xff) + 256
					* (int) (ResourceLoader.byteBuffer[6] & 0xff) + 0x10000
					* (int) (ResourceLoader.byteBuffer[5] & 0xff);
		} else {
			value = (int) (ResourceLoader.byteBuffer[3] & 0xff) + 256
					* (int) (ResourceLoader.byteBuffer[2] & 0xff) + 0x10000
					* (int) (ResourceLoader.byteBuffer[1] & 0xff);
		}
		return value;
	}

	/**
	 * Checks the thresholds from the highest down and keeps the first one the score strictly
	 * exceeds; a score equal to a threshold stays one stage lower. The result goes into the static
	 * BattleActor.rank, which every actor shares. Column 1 of the chosen row then becomes both
	 * anchor and tag.
	 */
	private void applyRank(BattleActor actor, int score) {
		if (score > BattleActor.LEVEL_PROGRESS[4][0]) {
			BattleActor.rank = 4;
		} else if (score > BattleActor.LEVEL_PROGRESS[3][0]) {
			BattleActor.rank = 3;
		} else if (score > BattleActor.LEVEL_PROGRESS[2][0]) {
			BattleActor.rank = 2;
		} else if (score > BattleActor.LEVEL_PROGRESS[1][0]) {
			BattleActor.rank = 1;
		} else {
			BattleActor.rank = 0;
		}
		actor.anchor = BattleActor.LEVEL_PROGRESS[BattleActor.rank][1];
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
			pauseIndex = 0;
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
			fadeColor = 0;
			phase = 0;
		}
		if (state == 1) {
			// count indexes the Script tables. Flag 0 puts an 80-pixel box at the vertical centre;
			// for example, a height of 208 gives cursorY 64 and groundLine 144, the bottom of the
			// box. Flag 1 uses the same text but puts the box at the top.
			if (DialogueData.dialogueFlags[count][0]) {
				scrollDelta = canvas.countLines(DialogueData.dialogueLines[DialogueData.lineRanges[count][0]]);
				labels = new String[scrollDelta];

				for (int line = 0; line < labels.length; line++) {
					labels[line] = GameCanvas.getLine(DialogueData.dialogueLines[DialogueData.lineRanges[count][0]], line);
				}
				labelX = canvas.width >> 1;
				groundLine = ((canvas.height - 80) >> 1) + 80;
				cursorX = canvas.width;
				cursorY = (canvas.height - 80) >> 1;
			} else if (!DialogueData.dialogueFlags[count][0]) {
				if (DialogueData.dialogueFlags[count][1]) {
					scrollDelta = canvas.countLines(DialogueData.dialogueLines[DialogueData.lineRanges[count][0]]);
					labels = new String[scrollDelta];

					for (int line = 0; line < labels.length; line++) {
						labels[line] = GameCanvas.getLine(DialogueData.dialogueLines[DialogueData.lineRanges[count][0]], line);
					}
					labelX = canvas.width >> 1;
					groundLine = ((canvas.height - 80) >> 1) + 80;
					cursorX = canvas.width;
					cursorY = 0;
				} else if (!DialogueData.dialogueFlags[count][1]) {
					// With neither flag set, lineRanges[count][1] becomes scrollDelta instead of a
					// line count, and [count][0] selects the one script line.
					scrollDelta = DialogueData.lineRanges[count][1];
					tickOffset = DialogueData.lineRanges[count][0];
					String line = DialogueData.dialogueLines[tickOffset];
					// the first character holds a number, the rest is the text
					speakerIndex = Integer.parseInt(line.substring(0, 1));
					hero.setAnim((byte) 1, hero.direction);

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

			int level = hero.bestStreak;
			resultStreak = level;
			// The cost for the current level is added to whatever progress the hero already had,
			// and the total is applied through addProgress from zero. For example, level 3 with
			// progress 5 adds 90 + 5 = 95.
			resultBonus = totalCost(level);

			int currentProgress = hero.progress;
			hero.progress = 0;
			hero.addProgress(resultBonus + currentProgress);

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

			hero.setAnim((byte) 1, hero.direction);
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
			// canvas.width. Drawing subtracts the scroll from x and shifts y by swayOffset.
			if (slotData[idx][0] == 1 && slotData[idx][1] <= x + canvas.width && slotData[idx][1] + 16 >= x) {
				ResourceLoader.drawTransformed(graphics, bgImage, windowRect[0], windowRect[1], windowRect[2], windowRect[3], (int) slotData[idx][1] - x,
						(int) slotData[idx][2] + swayOffset, ResourceLoader.transformNone);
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
	private void drawStreak(Graphics graphics, int number) {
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
		swayOffset = 0;
		state = 1;
		blinkCounter = 0;
		waveRow = 0;
		wavesDone = 0;
		count = 0;
		tickOffset = 0;
		eventIndex = 0;
		budget = 0;
		respawnCount = 0;
		swayMode = 0;
		heroLives = defaultHeroLives;
		active = false;
		blinking = false;
		exitReady = false;
		isBossDead = false;
		isExiting = false;

		BattleActor.rank = 0;
		bossHealth = 0;
		if (actors[0] != null) {
			((BattleActor) actors[0]).progress = bossHealth;
		}
		BattleActor.levelUp = false;
		heroPanelY = 0;
		isDirty = false;
		entranceStep = 0;
		resultBonus = 0;
		resultStreak = 0;
		hedgeShape = 0;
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
		pauseIndex = 0;
		scrollDelta = 0;
		speakerIndex = 0;
		pauseIndex = 0;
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
		// Every line holds at least one character, so length slots always suffice.
		String[] lines = new String[text.length()];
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
