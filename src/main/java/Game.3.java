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
import javax.microedition.lcdui.Image;

public final class Game {
    /**
     * 游戏界面
     */
    public GameCanvas canvas;
    /**
     * 游戏模式
     */
    public byte mode = (byte) 0;
    /**
     * 子模式(关卡)
     */
    public byte subMode = (byte) 0;
    /**
     * 可活动区域的上边界Y坐标
     */
    public static int baseY = 112;

    /**
     * 可活动区域的下边界Y坐标
     */
    public int bottomEdge = 220;
    /**
     * 【资源】
     */
    private Image bgImage;
    private Image playerHeadImage;
    private Image blinkImage;
    /**
     * Left edge of the camera in world x. followPlayer keeps it between
     * stageLayout[mode][subMode][0] and [1] minus canvas.width, and most spawn positions are
     * measured from it.
     */
    public int scrollX = 0;
    /**
     * 【变量】计数器，进入新区段时清零
     */
    public int[] counters = new int[5];

    //地图层
    /**
     * 【地图】各模式地图内容
     */
    private short[][] cellLayer;
    /**
     * 【地图】各模式地图内容
     */
    private short[][] foreLayer;
    /**
     * 【地图】各模式地图内容
     */
    private short[][] ceilingLayer;


    /**
     * Cleared by both advanceSection and startSection on every section change.
     */
    public boolean blinking = false;
    /**
     * Reset to 0, together with budget, whenever the section changes.
     */
    private int damageFlash = 0;
    private int budget = 0;
    /**
     * startSection sets this to 4 in mode 3, in the same step that spawns four sprites.
     */
    private int pressCount = 0;
    /**
     * 事件表中的当前索引
     */
    private int eventIndex = 0;

    //敌人角色设计
    /**
     * 角色类型到图片资源的索引
     */
    private byte[] imageIndexMap = new byte[]{0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 6, 7, 8};
    /**
     * 敌人角色的设计预加载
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
     * Passed after bgImage to boss.start when a mode 1 section begins.
     */
    private Image bulletImage;
    /**
     * 【角色】各角色
     */
    public Sprite[] actors = new Sprite[8];
    /**
     * followPlayer tracks its x; event types 2 and 9 place objects relative to its x and y.
     */
    public BattleActor hero;
    /**
     * 各机关的容器
     */
    public Actor[] bullets = new Actor[30];
    /**
     * Pool of 20 animators. An entry whose done is true is free to be restarted.
     */
    public FrameAnimator effects[] = new FrameAnimator[20];
    /**
     * startSection creates a new instance each time a mode 1 section starts.
     */
    public PlaneSprite boss;
    private int[][] actorTimers;

    //关卡逻辑控制
    private boolean exitReady = false;
    /**
     * This flag and the two around it are reset together whenever a mode 1 section starts and the
     * boss is recreated.
     */
    private boolean isBossDead = false;
    private boolean isExiting = false;

    /**
     * World points used by event type 11, which starts one idle bullet on each. Within each group,
     * y drops by 16 as x grows by 16.
     */
    private final int[][] platformPositions = new int[][]{
            {400, 208}, {416, 192}, {432, 176}, {448, 160}, {464, 144},
            {480, 208}, {496, 192}, {512, 176}, {528, 160}, {544, 144},
            {608, 176}, {624, 160}, {640, 144}
    };
    /**
     * Seven world points used by event type 6. Each point gets object type 3 or 4 at random.
     */
    private final int[][] coinPositions = new int[][]{
            {408, 192},
            {520, 144},
            {504, 192},
            {568, 144},
            {616, 192},
            {424, 144},
            {656, 144}
    };
    /**
     * Four rows of three vertical offsets added to baseY. Event types 0, 1, 3 and 4 pick a row at
     * random and index it with eventCount, so their count must not exceed 3. Example: row 1 with
     * baseY 112 gives y = 134, 150, 182.
     */
    private final int[][] jumpPattern = new int[][]{
            {22, 38, 54}, {22, 38, 70}, {22, 54, 70}, {38, 54, 70}};
    /**
     * Set to the spawned count by spawnEvent, except for type 10, and lowered by one through
     * decrementPending.
     */
    private int comboCounter = 0;

    //UI==========
    private static short[] hudOffsets;
    private static short[][] labelRects;
    private int spare;
    private int barLeft;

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
        int[] indexArr = activeTrapIndexes();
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
    private int[] activeTrapIndexes() {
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
            // scrollX+width) and y in [baseY, bottomEdge).
            int[] indexArr = activeTrapIndexes();
            int trapArrIndex = 0;
            for (int i = 0; i < count; i++) {

                k = ResourceLoader.nextPositiveInt() % 2 == 0 ? 3 : 4;
                j = ResourceLoader.nextPositiveInt() % canvas.width + this.scrollX;
                int y =  ResourceLoader.nextPositiveInt() % (this.bottomEdge - Game.baseY) + Game.baseY;
                this.bullets[indexArr[trapArrIndex]].start((byte) k, bgImage, (byte) 0, j, y, (short) 0, (short) 0, (byte) 0);
                trapArrIndex++;
            }
        } else if (eventActor == 6) {
            // Type 6 ignores count and fills every coinPositions point.
            int[] indexArr = activeTrapIndexes();
            int trapArrIndex = 0;
            for (int i = 0; i < coinPositions.length; i++) {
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
            // Type 11 puts one type 5 or 6 object on each platformPositions point.
            int[] indexArr = activeTrapIndexes();
            int event_index = 0;
            for (int i = 0; i < this.platformPositions.length; i++) {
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
            // 12 and 0 for 13.
            int[] indexArr = activeTrapIndexes();
            int event_index = 0;
            int x = 0;
            byte faceDir = (byte) (eventActor == 12 ? 1 : 0);
            for (int i = 0; i < count; i++) {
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
     * whose facing differs from the new subMode are retired too. subMode must not already be the
     * last section, because stageLayout is indexed with the new value.
     */
    private void advanceSection() {
        this.blinking = false;
        subMode = (byte) (subMode + 1);
        damageFlash = 0;
        budget = 0;
        for (int i = 0; i < this.effects.length; i++) {
            //effects是FrameAnimator类对象的容器
            if (this.effects[i] != null && !this.effects[i].done && (this.effects[i].baseX < Game.stageLayout[mode][subMode][0] || this.effects[i].baseX >= Game.stageLayout[mode][subMode][1] - 5)
                    && (!this.hero.hasAttached() || this.hero.attachedUnit != this.effects[i])) {
                this.effects[i].done = true;
            }
        }
        for (int i = 0; i < this.bullets.length; i++) {
            if (this.bullets[i] != null && this.bullets[i].facing != subMode) {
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
        damageFlash = 0;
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
            pressCount = 4;
        } else if (mode == 4) {
            // Mode 4 passes ceilingLayer as the second layer and places type 14 in slot 1 at the
            // same x formula as mode 0.
            setLayers((short[][]) null, this.ceilingLayer, 0);
            this.actors[1].animate((byte) 14, enemyImages[imageIndexMap[14]], enemyFrameData[imageIndexMap[14]], enemyFrames[imageIndexMap[14]], enemyOffsets[imageIndexMap[14]], (byte) 0, (byte) 0, (352 * subMode + 140), 130);
        }
    }

    static {
        // Fills the static HUD tables once when the class loads; every Game instance shares them.
        hudOffsets = new short[]{0, 176, 24, 20};
        labelRects = new short[][]{{33, 189}, {289, 189}, {337, 189}, {689, 189}, {993, 189}, {1041, 189}};
    }
}
