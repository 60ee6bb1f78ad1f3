/*
 * Holds the running state of a stage-based game: stage section tables, spawn scripts, enemy asset
 * paths, HUD rectangles, and fixed pools of actors, bullets and effects. The constructor fills
 * every pool once, then calls setState((byte) 6). After that, update2 is called each tick: it
 * advances the blink counter, refreshes the countdown for timed stages, and dispatches on state to
 * one per-state handler. handlePause saves the current state in lastState and switches to the
 * pause state 5. enterMode and exitMode swap which tile layers act as background and active layer,
 * keyed on the shared mode and subMode fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

  public GameCanvas canvas;

  /**
   * Selects the handler update2 runs each tick (0 play, 1 cutscene, 2 setup, 3 return, 4 walk, 5
   * pause input, 6 stage reset, 7 result); any other value makes update2 do nothing after the
   * timer step.
   */
  public byte state = 1;

  private boolean active = false;

  /**
   * Incremented once per update2 call, before the state dispatch, so it advances in every state
   * including pause.
   */
  public int blinkCounter = 0;

  /**
   * mode indexes the five-entry per-stage tables (layerStart, bufferSizes, bgSpeedX and others)
   * and is copied to canvas.stageIndex by enterMode; subMode picks a section within the stage,
   * e.g. mode 1 subMode 5 is the sixth and last row of stageLayout[1].
   */
  public byte mode = 0;
  public byte subMode = 0;

  static final int[] frameSizes = {1408, 2464, 1408, 1408, 1760};

  public static int baseY = 112;
  public int bottomEdge = 220;

  private Image bgImage;
  private Image frontImage;
  private Image tileImage;
  private Image hudImage;
  private Image iconImage;
  private Image digitImage;
  private Image fontImage;
  private Image panelImage;
  private Image menuImage;
  private Image titleImage;
  private Image effectImage;
  private Image itemImage;
  private Image cursorImage;
  private Image frameImage;
  private Image overlayImage;

  public int scrollX = 0;
  public int killCount = 0;
  public int[] counters = new int[5];

  private int layerIndex = 2;
  private short[][] altLayer;
  private short[][] groundLayer;
  private short[][] caseLayer;
  private short[][] wallLayer;
  private short[][] foreLayer;
  private short[][] ceilingLayer;
  private short[][] backgroundLayer;
  private short[][] activeLayer;
  private short[][] frontLayer;
  private short[][] spareLayer;
  private byte layerState = 0;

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
  private static byte[][] tileFlags = {{0, 3}, {0, 3}, {0, 0}, {0, 3}, {0, 0}, {0, 3}, {0, 0}, {0, 3}, {0, 0}, {0, 3},
      {0, 3}, {0, 4}, {0, 0}, {0, 4}, {0, 0}, {0, 2}, {0, 0}, {0, 2}, {0, 0}, {0, 2}, {0, 0}, {0, 2}, {0, 0},
      {0, 2}, {0, 0}, {0, 3}, {0, 2}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 3}, {0, 4}, {0, 4}, {0, 4},
      {0, 3}, {0, 3}, {0, 3}, {0, 3}, {0, 4}, {0, 3}, {0, 4}, {0, 4}, {0, 3}, {0, 4}, {0, 4}, {0, 3}, {0, 3},
      {0, 2}, {0, 2}, {0, 2}, {0, 3}, {0, 0}, {0, 4}, {0, 4}, {0, 0}, {0, 4}, {0, 0}, {0, 4}, {0, 0}, {0, 4},
      {0, 0}, {0, 4}, {0, 0}, {0, 3}, {0, 4}, {0, 0}, {0, 3}, {0, 2}, {0, 0}, {0, 3}, {0, 0}, {0, 4}};
  public boolean hintShown = false;
  private int tileScrollX = 0;
  private int tileScrollY = 0;
  private int tileCounter = 0;
  private int tileTimer = 0;
  private static byte[][] tileAnimTable = {{10, 3}, {3, 3}, {10, 3}, {4, 3}, {10, 3}, {0, 3}, {10, 3}, {2, 1}, {10, 3}, {10, 4},
      {7, 8}, {10, 4}, {8, 8}, {10, 2}, {9, 2}, {10, 2}, {9, 2}, {10, 2}, {9, 2}, {10, 2}, {9, 2}, {10, 2},
      {9, 2}, {10, 2}, {10, 4}, {10, 4}, {10, 4}, {10, 4}, {10, 4}, {10, 4}, {10, 3}, {10, 3}, {10, 4}, {10, 4},
      {10, 4}, {10, 3}, {10, 4}, {10, 3}, {10, 3}, {10, 2}, {10, 2}, {11, 13}, {10, 4}, {4, 3}, {10, 4}, {4, 3},
      {10, 4}, {12, 10}, {10, 4}, {13, 10}, {5, 6}, {10, 3}, {6, 7}, {10, 2}, {5, 5}, {10, 3}, {5, 5}, {10, 4}};
  private final int[] waveOffsets = {0, 23, 32, 40, 50};
  private int waveIndex = 0;
  /**
   * One inner array per stage, with one count per section: the row lengths 4, 6, 4, 4, 4 match the
   * section counts of stageLayout.
   */
  private static int[][] waveCounts = {{0, 3, 3, 0}, {3, 4, 3, 4, 3, 0}, {3, 3, 4, 0}, {2, 3, 4, 0}, {4, 4, 3, 0}};
  /**
   * Rewritten by update2 only while state is 0 in a timed stage, as a limit minus canvas.playTime;
   * in every other state it keeps its last value.
   */
  public long timeLeft = 0L;
  /**
   * Limit used for mode 1 subMode 5, e.g. a playTime of 12000 gives timeLeft 38000; timeLimitB
   * below serves mode 2 in the same way.
   */
  private long timeLimitA = 50000L;
  private long timeLimitB = 420000L;
  private final int[] spawnOffsets = {0, 6, 10, 13, 17};
  private int spawnIndex = 0;
  private int spawnTimer = 0;

  // spawn script per stage and section
  private short[][][][] stageScripts = {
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
  private byte[] imageIndexMap = {0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 6, 7, 8};
  /**
   * Parallel to the four nine-entry path arrays below, so index k holds the sheet and data for the
   * same enemy set; imageIndexMap values run 0 to 8 and fit these indexes.
   */
  Image[] enemyImages = new Image[9];
  short[][][] enemyFrames = new short[9][][];
  short[][][] enemyFrameData = new short[9][][];
  short[][] enemyOffsets = new short[9][];
  /**
   * Image paths start with a slash, as in the "/property.png" load in the constructor, while the
   * three data-file arrays below carry bare names; keep all four arrays in the same order.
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

  private short[][] boxTable;
  private short[][] collisionMap;
  private short[] effectPalette;
  private Image ammoImage;
  private Image bulletImage;
  private short[] bulletRow;
  private Image propertyImage;

  /**
   * Always holds eight non-null entries after construction: slot 0 is a BattleActor, slot 1 an
   * Enemy, slots 2 to 7 Creatures.
   */
  public Sprite[] actors = new Sprite[8];
  public BattleActor hero;
  /**
   * Bullet and effect pools are allocated in full in the constructor, so the pool sizes of 30 and
   * 20 are fixed for the life of the game.
   */
  public Actor[] bullets = new Actor[30];
  public FrameAnimator[] effects = new FrameAnimator[20];
  public PlaneSprite boss;
  /**
   * One row of three ints for each actor, bullet and effect plus one extra row: 8 + 30 + 20 + 1
   * gives 59 rows.
   */
  private int[][] actorTimers;
  private int bonusCount = 0;
  private static byte defaultMode = 2;
  /**
   * Copied from the static defaultMode at construction, so changing defaultMode later affects only
   * Game objects built afterwards.
   */
  private byte currentMode = Game.defaultMode;
  public int selectedIndex = -1;
  private Image[] backBuffers = new Image[2];
  private Graphics[] backGraphics = new Graphics[2];
  private Image[] fgFrames = new Image[2];
  private Graphics[] fgGraphics = new Graphics[2];
  private int bgIndex = 0;
  private int drawY = 0;
  public boolean needsRedraw = true;
  private int bgWidth = 0;
  private int bgHeight = 0;
  private int buffer2Width = 0;
  private int buffer2Height = 0;
  private int cmdId;
  private final int[][] colorPalette = {
      {-1299119100, -2190581},
      {-1305181745, -3755980},
      {-1305181745, -3755980},
      {-1299119100, -2190581},
      {-1305181745, -3755980}
  };
  private boolean exitReady = false;
  private boolean isBossDead = false;
  private boolean isExiting = false;
  public boolean isFinished = false;
  private int stepCounter = 0;
  private final int[][] stairPoints = {{400, 208}, {416, 192}, {432, 176}, {448, 160}, {464, 144}, {480, 208}, {496, 192},
      {512, 176}, {528, 160}, {544, 144}, {608, 176}, {624, 160}, {640, 144}};
  private final int[][] platformPoints = {{408, 192}, {520, 144}, {504, 192}, {568, 144}, {616, 192}, {424, 144}, {656, 144}};
  /**
   * Each row lists three of the four values 22, 38, 54, 70 and leaves one out: row 0 omits 70, row
   * 1 omits 54, row 2 omits 38, row 3 omits 22.
   */
  private final int[][] laneTable = {{22, 38, 54}, {22, 38, 70}, {22, 54, 70}, {38, 54, 70}};
  private int bossPhase = 0;
  private int bossTimer = 0;
  private int bossStep = 0;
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
  private static short[] hudOffsets = {0, 176, 24, 20};
  private static short[][] iconRects = {{448, 80}, {1184, 80}, {1632, 80}};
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
  private static short[][] digitRects = {{88, 96, 10, 10}, {98, 96, 10, 10}, {108, 96, 10, 10}, {118, 96, 10, 10}};
  private static short[][] labelRects = {{33, 189}, {289, 189}, {337, 189}, {689, 189}, {993, 189}, {1041, 189}};
  private static short[][] boxRects = {{48, 160, 32, 16}, {80, 160, 32, 16}};
  private static short[][] markerRects = {{112, 48}, {256, 48}, {288, 48}};
  private static byte[] flagTable = {0, 0, 1, 0, 0, 1};
  private byte direction = 0;
  private int cursorX;
  private int cursorY;
  private int groundLine = 208;
  private int labelX = 0;
  private int phase = 0;
  private int attackState;
  private int bossPhase2;
  private int rightBound = 136;
  private int bottomBound = 199;
  private int barLeft = 0;
  private int barY = 0;
  /**
   * Seven angles from 0 down to -270 in steps of -45.
   */
  private final int[] angleTable = {0, -45, -90, -135, -180, -225, -270};
  private int centerX = 146;
  private int[][] gridLines = new int[70][2];
  private int[][] borderLines = new int[2][2];
  private int bonusScore = 0;
  private int animTick = 0;
  private int flashCounter = 0;
  private boolean blinkOff = false;
  private int spawnCount = 0;
  private int labelY = 0;
  private int slideX = 0;
  private int hitCount = 0;
  private int introX = 0;
  private int introY = 0;
  private int panelHeight = 0;
  private int countdown;
  private boolean isReady;
  int randomPhase;
  private int backX;
  private int backY;
  private static int animTick2 = 0;
  private static int cachedStage = 0;
  public static byte defaultLives = 6;
  private byte lives;
  private int hoverIndex;
  private int hoverSubIndex;
  private int cameraX;
  private int cameraY;
  private int cursorX2;
  private int cursorY2;
  private Image backBufferImage;
  private Graphics backBufferGraphics;
  private boolean isDirty;
  public int loadStep;
  private final int[][] bufferSizes;
  private final int[] bgSpeedX;
  private final int[] bgSpeedY;
  private final int[] hitboxHeights;
  private final int[] animOffsets;
  private final int[] layerStart;
  private int bossHealth;
  private String[] labels;
  private int scrollDelta;
  private int selectedIndex2;
  private String[] optionLabels;
  // state to return to after a pause resumes
  public byte lastState;
  private int menuX;
  private int menuY;
  private int pendingState;
  private short[][] slotData;
  private final int[] windowRect;
  private static final int[][] hitOffsets = {{-14, -2, 46, 50}, {-14, -2, 30, 50}, {7, 14, 30, 50}};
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
  private int hoveredSlot;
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
    // Gives 0, 1 or 2 when nextRandom returns a non-negative value; Java's remainder keeps the
    // sign, so a negative value would give -1 or -2.
    randomPhase = ResourceLoader.nextRandom() % 3;
    backX = 0;
    backY = 0;
    // Lives start at the literal 6 here, not read from defaultLives.
    lives = 6;
    hoverIndex = -1;
    hoverSubIndex = -1;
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
    pendingState = 0;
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

    // Last step of construction; 6 is the state update2 routes to resetStage.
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
   * Only mode 0 or mode 4 at subMode 3 swap layers: altLayer becomes the background and caseLayer
   * the active layer. Every call forces a redraw and resets the canvas background scroll to 0;
   * next is not read.
   */
  public final void enterMode(byte next) {
    if (mode == 0 && subMode == 3 || mode == 4 && subMode == 3) {
      backgroundLayer = altLayer;
      activeLayer = caseLayer;
      layerIndex = layerStart[mode];
    }
    needsRedraw = true;
    canvas.stageIndex = mode;
    canvas.bgScroll = 0;
  }

  /**
   * Mode 0 subMode 3 moves foreLayer to the background and clears the active layer, while mode 4
   * subMode 3 clears the background and uses ceilingLayer; both set layerIndex to 0. Other mode
   * and subMode pairs only force a redraw.
   */
  public final void exitMode(byte prev) {
    if (mode == 0) {
      if (subMode == 3) {
        backgroundLayer = foreLayer;
        activeLayer = (short[][]) null;
        layerIndex = 0;
      }
    } else if (mode == 4 && subMode == 3) {
      backgroundLayer = (short[][]) null;
      activeLayer = ceilingLayer;
      layerIndex = 0;
    }
    needsRedraw = true;
  }

  public final void update2() {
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
        update();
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
        handleInput2();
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
}
