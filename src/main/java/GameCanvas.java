import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game canvas that also runs as a Runnable; its state lives in static fields. The vector helpers
 * use 8.8 fixed point (256 = 1.0); sinDegrees uses 16.16 (65536 = 1.0).
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Sine of 0..90 degrees in 6-degree steps (16.16 fixed point)
    private static int[] sineTable = {  0, 6850, 13626, 20252, 26656, 32768, 38521, 43852,
                                        48703, 53020, 56756, 59870, 62328, 64104, 65177, 65536 };
    // Angles in degrees whose cosine is 0/16 .. 16/16
    private static int[] cosTable = {   90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0 };

    /**
     * Eight 8.8 unit vectors, 45 degrees apart, starting straight up (negative y) and turning
     * clockwise with y growing downward. 181 is about 256/√2, so the diagonals also have length of
     * about 1.0.
     */
    public static final int[][] directions8 = {
        {     0, -256 },
        { 181, -181 },
        {   256,    0 },
        { 181,  181 },
        {     0,  256 },
        {-181,  181 },
        {-256,    0 },
        {-181, -181 }
    };
    /**
     * Sixteen 8.8 unit vectors, 22.5 degrees apart, starting at +x. With y growing downward the
     * order turns clockwise on screen. 236 and 97 are about 256·cos and 256·sin of 22.5 degrees.
     */
    private static int directions16[][] = {
        {  256,    0},
        {  236,   97},
        {  181,  181},
        {   97,  236},
        {    0,  256},
        {  -97,  236},
        { -181,  181},
        { -236,   97},
        { -256,    0},
        { -236,  -97},
        { -181, -181},
        {  -97, -236},
        {    0, -256},
        {   97, -236},
        {  181, -181},
        {  236,  -97}
    };

    public static final int mathTable[] = new int[2];
    public static final int bufferTable[] = new int[3];

    /**
     * Seeded from the clock, so each run gets a different sequence.
     */
    private static Random random = new Random(System.currentTimeMillis());
    public static byte[] mappedBytes = null;

    private static byte mapTable[] = {((byte)15), (byte)0,    (byte)0, ((byte)15), (byte)15, (byte)-1, ((byte)15), (byte)8, ((byte)16), ((byte)15), (byte)10, ((byte)16)};
    /**
     * Must stay below mapTable, because static fields initialize in textual order. 12 entries / 3
     * gives 4.
     */
    private static int gameTick = mapTable.length / 3;
    static GloftBIAH midlet;
    static boolean paused = false;
    private static String currentText2;
    private static int menuCursor2 = -1;
    private static boolean needsRedraw;
    private static boolean inputLocked = true;
    private static boolean busy2 = false;
    private static int drawFrame = 100;
    public static int cameraX;
    private static int elapsedTime;
    private static long frameTime;
    public static int frameCounter;
    private static boolean active = false;
    public static Graphics graphics;
    private static Sprite activeSprite;
    private static int clipMinX, clipMinY, clipMaxX, clipMaxY, clipSet;
    public static int keyState = -1;
    public static int activeSprite2;
    public static int cameraZ;
    public static long frameTimeNanos;
    private static String lastMessage;
    private static int entryCount;
    private static int hudY;
    private static int[] levelData;
    private static byte[][] cachedEntries;
    private static java.io.InputStream resourceStream;
    private static boolean hasSave;
    static byte cursorDirection = 0;
    private static boolean confirmed;
    public static int difficulty = 3;
    private static int busyCount = -1;
    private static int[] levelData2 = new int[] { 122, 117 };
    /**
     * Values come in groups of three. In every group the third value is three quarters of the
     * second, e.g. 3680 → 2760 and 8000 → 6000.
     */
    private static int[] attackTable = new int[] { 0, 0, 0, 245, 3680, 2760, 135, 5120, 3840, 215, 4560, 3420, 225, 8000, 6000, 350, 5680, 4260, 335, 7200, 5400, 535, 11840, 8880, 325, 
        6400, 4800, 535, 10880, 8160, 635, 10240, 7680, 450, 6560, 4920, 415, 7200, 5400, 400, 4000, 3000 };
    private static int[] stateFlags = new int[] { 0, 0, 2, 0, 0, 0, 0, 0 };
    private static int[] indexMap = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    private static int[] levelIndexes = new int[] { 0, 0, 0, 1, 1, 2, 2, 2 };
    private static int[] animDurations = new int[] { 0, 3, 5, 8 };
    private static int[][] itemSlots = new int[][] {
        {0, 1, 3, 4, 40, 6, 9, 10, 18, 14, 16, 23, 8, 15},
        {0, 1, 3, 4, 40, 34, 6, 10, 14, 16, 23, 11, 8},
        {0, 1, 3, 4, 40, 34, 6, 14, 16, 23, 8},
        {0, 1, 3, 4, 40, 34, 6, 14, 16, 23, 24, 25, 18},
        {0, 1, 3, 4, 40, 6, 14, 16, 23, 24, 25, 18},
        {0, 1, 3, 4, 40, 6, 14, 16, 23, 2, 25, 18, 11, 29},
        {0, 1, 3, 4, 40, 6, 14, 16, 23, 24, 11, 29},
        {0, 1, 3, 4, 40, 34, 6, 14, 16, 23, 24, 2, 11, 29}
    };

    private static int cachedX;
    private static int cachedY;
    static String currentText;
    private static int hintTimer = 0;
    private static int hudBottom = 0;
    private static boolean keyUpHeld = false;
    private static boolean keyDownHeld = false;
    private static boolean keyFireHeld = false;
    public static String[] messages;
    public static String[] helpLines = null;

    private static short shakeAmount;
    private static byte[] mapData;
    private static short[] glyphIndices;
    private static boolean hasActorGroups;
    public static byte[] saveData;

    // Per-slot arrays, three slots each
    private static int[] spriteFlags = new int[3];
    private static int[] animX    = new int[3];
    private static int[] animY      = new int[3];
    private static int[] animFrame2   = new int[3];
    private static int[] animSpeed = new int[3];
    private static int[] animDelay  = new int[3];
    private static int[] animLoops = new int[3];
    private static int[] animStart = new int[3];
    private static Actor[][] actorGroups = new Actor[3][];
    private static int[][] spriteOffsets = new int[3][];
    private static int[] spriteFlags2 = new int[3];

    static int scrollX = 0;
    static int scrollY = 0;
    static int pendingC = 0;
    static int pendingD = 0;
    static int pendingE = 0;
    private static int cursorIndex;
    private static int colOffset;
    private static boolean hasSavedGame;
    public static boolean busy;

    private static int[] highScores;
    private static int currentTask;
    private static String[] labelTable = new String[] { "/s1", "/s2", "/s3", "/s4", "/s5", "/s6", "/s7", "/s8" };
    private static int[] levelThresholds = new int[] { 0, 1, 2, 10, 17, 22, 27, 42 };
    private static int tempIndex;

    private static byte[] inputDirections;
    private static byte[][] frameData;

    private static Player musicPlayer;
    private static int currentSound = -1;
    private static boolean[] channelMuted = new boolean[2];
    private static int frameIndex = 999;

    private static java.io.InputStream resourceStream2;

    public static Sprite[] sprites;
    public static Sprite font;
    private static Sprite bgSprite;
    private static int actorCount;
    private static Actor hero;
    private static int[] actorPositions;
    private static boolean spritesLoaded;

    private static int[] cursorSprite = new int[] { 9, 36, 8, 95, 37, 4, 38, 5 };

    private static boolean isFullScreen = false;
    private static int fieldHeight = 0;
    private static int ammoCount = 0;
    private static int healthMax = 20;
    private static int healthNow = 0;
    private static int scoreBlock = 0;
    private static int keyBuffer = 0;
    private static int comboMultiplier = 1;
    private static int[] frameFlags = new int[8];
    private static int currentFrame = 0;
    private static Sprite cursorSprite2 = null;
    private static boolean busy3 = false;
    private static int highlightColor = -1;
    private static int cursorY = 0x41;
    /**
     * Relies on cursorY being initialized above it: 130 − 65 = 65.
     */
    private static int clipHeight = 130 - cursorY;
    private static int gridStep = 10;
    /**
     * Shift binds looser than subtraction, so this is 65 + ((65 − 8) >> 1) = 65 + 28 = 93. It also
     * depends on cursorY and clipHeight being set first.
     */
    private static int gridOriginY = cursorY + (clipHeight - 8 >> 1);
    private static int[] enemyPath = null;
    private static boolean clipping = true;
    public static int difficulty2 = 1;
    private static int bestLevel = 1;
    private static String[] menuLabels;
    private static int menuX;
    private static int menuY;
    private static boolean hideHeader;
    private static int labelY;
    private static int ramSlot = 0;

    private static int[] iconIds = new int[] { 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89 };
    private static int[] cardPairs = new int[] { 5, 0, 7, 1, 7, 0, 9, 0, 6, 1, 6, 0, 8, 1, 8, 0, 12, 0, 152, 0, 42, 0, 153, 0 };
    private static int[] cardFaces = new int[] { 37, 39, 41, 43, 36, 38, 42, 44, 40, 35, 35, 45 };
    private static int[] cardOrder = new int[] { 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 35 };

    private static int dialogLine = 0x41;
    private static int currentMode = 0x76;
    private static int menuRows = 3;
    private static int cellX = 87;
    private static int cellY = 33;
    private static int menuSpacing = 40;
    private static int countY = 52;
    private static int menuColumns = 12;
    private static int colStep = 12;
    private static int columns = 16;
    private static int rowCount = 3;

    private static int[] dialogText = new int[] { 0x50, 0x50, 0x5F, 0x6F, 0x0A, 0x50, 0x20, 0x6F, 0x3A, 0x44, 0x41, 0x6F, 0x05, 0x44, 0x05, 0x6F };
    private static int baseY = 1;
    private static int dialogPage;
    private static int dialogCharMax;
    private static int dialogScroll;
    private static int dialogTimer;
    private static boolean dialogOpen = false;

    public static final int colorPalette[][] = { 
        { 0x35, 0x41, 0x44, 0x34 }, 
        { 0x35, 0x41, 0x44, 0x34 }, 
        { 0x35, 0x41, 0x44, 0x34 }, 
        { 0x35, 0x41, 0x44, 0x34 } 
    };
    public static boolean invertTarget = false;
    private static int animTrack;
    private static Sprite[] enemyActors;
    private static byte[][] layerData;
    private static short[][] layerTiles;
    private static byte[][] layerFlags;
    public static int[] cooldowns;
    private static int[] shakeX;
    private static int[] shakeY;
    private static byte[] tileAttributes;
    public static byte[] levelRaw;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static byte[] collisionMap;

    private static int keyRepeatCount = 0;
    public static int gameState = 0;
    private static int slotIndex = 0;
    private static boolean drawPending = true;
    private static boolean gameOverShown = false;
    private static boolean cameraLocked = false;

    private static String[] mapFiles = new String[] { "/m1", "/m2", "/m3", "/m4", "/m5", "/m6", "/m7", "/m8" };
    private static String[] resourceNames = new String[] { "/tile1", "/tile2", "/tile3" };
    private static byte[] sceneData;

    public static int menuCursor = -1;
    public static int levelIndex;
    public static int levelCount;

    private static int fadeStep = 0;
    private static int fadeTarget = 0;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean isOnGround;
    private static boolean hasTarget = false;
    private static int lastKey = -1;
    private static int pendingKey = -1;
    private static int lastAction = -1;
    private static int pendingAction = -1;
    private static int lastTarget = -1;
    private static int pendingTarget = -1;
    private static int actorSlots = 30;
    public static int actorCount2 = 400;
    private static int animFrame;
    public static int[] cameraPos = new int[2];
    private static int[] cameraTarget = new int[2];
    private static int[] cameraVelocity = new int[2];
    private static int[] cameraOffset = new int[2];
    private static int targetIndex;
    public static int[] viewRect = new int[4];
    public static int[] clipRect = new int[4];
    private static Actor targetActor;
    private static int rotationDeg;
    private static int rotationStep;
    public static boolean flipX;
    public static int alphaLevel;
    public static int[] screenRect = new int[4];

    private static int cullRadius = 80;
    private static int maxDistX = 26624;
    private static int maxDistY = 21504;

    private static int[] scrollOffset = new int[2];
    private static int[] scrollSpeed = new int[2];
    private static int pathTimer;
    private static int[] menuLayout = new int[] { 2, 0, 65, 65, 43, 6, 6, 0, 65, 65, 43, 0, 1, 0, 65, 7, 3, 40, 1, 0, 5, 70, 20, 42, 3, 3, 122,
        70, 24, 0, 1, 0, 5, 77, 20, 43, 3, 3, 122, 77, 24, 1, 1, 0, 5, 84, 20, 44, 3, 3, 122, 84, 24, 2, 1, 0,
        5, 91, 20, 45, 3, 3, 122, 91, 24, 3, 5, -1, 0, 96, 130, 96, 4, 0, 1, 100, 20, 46, 3, 3, 110, 100, 24, 4,
        4, 3, 1, 107, 20, 47, 2, 3, 118, 99, 46, -1, 1, 0, 75, 107, 17, 0 };
    public static int[] statValues = new int[6];
    private static int[] statMax = new int[6];
    private static int[] eventQueue = new int[32];
    private static int[] barLengths = new int[] { 50, 50, 50, 50 };
    private static int[] barPositions = new int[] { -100, -100, -100, -100 };
    private static int spriteCount;
    private static int[] effectIds = new int[] { 11, 12, 7 };
    private static int[] spriteX;
    private static int[] spriteY;
    private static int spriteIndex;
    private static boolean spritesVisible = false;
    static int currentIndex = 0;
    private static int bonusCount = 0;
    private static int[] itemIndexes = new int[] { 3, 6, 32, 4, 7, 5 };
    static String statusText;
    static int[] counters = new int[5];
    private static int chunkSize = -1;
    private static int[] colorSteps = new int[] { 1, 2, 2, 2, 2, 16308631, 16672, 0, 2, 0, 2, 0, 0, 8480, 0, 2, 1, 2, 1, 16624926, 8480, 0, 2, 0,
        2, 0, 0, 16704, 0, 2, 1, 2, 1, 15856608, 16704, 0, 0, 2, 0, 2, 0, 16416, 0, 1, 2, 1, 2, 15856608, 16416,
        0, 0, 2, 0, 2, 0, 16673, 0, 1, 2, 1, 2, 16624926, 16673, 0, 1, 1, 1, 1, 0, 8224, 0, 1, 1, 1, 1, 0,
        16448, 0, 1, 1, 1, 1, 0, 16705, 0, 1, 1, 1, 1, 0, 8481 };
    private static int[] fadeColors;
    private static int[][] fadeTable;
    private static int[] fadeBuffer;
    public static int maxStage = 0;
    private static int checkFlag;
    private static String inputText;
    private static int[] cheatProgress = new int[5];
    private static int cheatIndex;
    private static int[][] cheatCodes = new int[][] { {524288, 2, 512, 128, 8}, {524288, 128}, {524288, 1}, {524288, 8}, {524288, 4}, {524288, 16},
        {524288, 32} };
    private static String[] cheatNames = new String[] { "Cheat", "God", "Bullet Full", "Free Mode", "lc", "level", "speak" };
    private static int fpsCounter = 0;
    private static int fpsValue = 0;
    private static int updateTime = 0;
    private static int paintTime = 0;
    private static int peakTime = 0;
    private static int tickCount = 0;
    private static int paintCount = 0;
    private static int loadCount = 0;
    private static int loadTime = 0;
    private static int idleTime = 0;
    private static Image offscreenImage = null;
    private static Graphics offscreenGraphics = null;

    /**
     * Each call allocates a new array, unlike setVector2, which fills an existing one.
     */
    public static final int[] makeVector2(int x, int y)
    {
        int vec[];
        setVector2(vec = new int[2], x, y);
        return vec;
    }

    public static final void setVector2(int vec[], int x, int y)
    {
        vec[0] = x;
        vec[1] = y;
    }

    public static final int[] makeVector3(int x, int y, int z)
    {
        int vec[];
        vec = new int[3];
        vec[0] = x;
        vec[1] = y;
        vec[2] = z;
        return vec;
    }

    public static final void clearVector2(int vec[])
    {
        vec[1] = vec[0] = 0;
    }

    public static final void clearVector3(int vec[])
    {
        vec[2] = vec[1] = vec[0] = 0;
    }

    public static final void copyVector2(int dst[], int src[])
    {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static final void copyVector3(int dst[], int src[])
    {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    public static final void copyVector4(int dst[], int src[])
    {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
    }

    public static int[] cloneVector2(int vec[])
    {
        int vec2[];
        copyVector2(vec2 = new int[2], vec);
        return vec2;
    }

    public static int[] cloneVector3(int vec[])
    {
        int vec2[];
        copyVector3(vec2 = new int[3], vec);
        return vec2;
    }

    /**
     * outVec may be one of the inputs, since each component is read before its own slot is
     * written.
     */
    public static final void addVector2(int vec1[], int vec2[], int outVec[])
    {
        outVec[0] = vec1[0] + vec2[0];
        outVec[1] = vec1[1] + vec2[1];
    }

    public static final int[] sumVector2(int vec1[], int vec2[])
    {
        int outVec[];
        (outVec = new int[2])[0] = vec1[0] + vec2[0];
        outVec[1] = vec1[1] + vec2[1];
        return outVec;
    }

    public static final void addVector3(int vec1[], int vec2[], int outVec[])
    {
        outVec[0] = vec1[0] + vec2[0];
        outVec[1] = vec1[1] + vec2[1];
        outVec[2] = vec1[2] + vec2[2];
    }

    public static final void subtractVector2(int vec1[], int vec2[], int outVec[])
    {
        outVec[0] = vec1[0] - vec2[0];
        outVec[1] = vec1[1] - vec2[1];
    }

    public static final int[] differenceVector2(int vec1[], int vec2[])
    {
        int outVec[];
        (outVec = new int[2])[0] = vec1[0] - vec2[0];
        outVec[1] = vec1[1] - vec2[1];
        return outVec;
    }

    public static final int[] differenceVector3(int vec1[], int vec2[])
    {
        int outVec[];
        (outVec = new int[3])[0] = vec1[0] - vec2[0];
        outVec[1] = vec1[1] - vec2[1];
        outVec[2] = vec1[2] - vec2[2];
        return outVec;
    }

    public static final void negateVector2(int srcVec[], int dstVec[])
    {
        dstVec[0] = -1 * srcVec[0];
        dstVec[1] = -1 * srcVec[1];
    }

    /**
     * The scalar is 8.8, and the long product keeps the multiply from overflowing before the
     * shift. Example: 128 (0.5) × 300 >> 8 = 150. The shift rounds negative results toward minus
     * infinity, so 128 × −3 >> 8 = −2.
     */
    public static final void scaleVector2(int scalar, int srcVec[], int dstVec[])
    {
        dstVec[0] = (int)((long)scalar * (long)srcVec[0] >> 8);
        dstVec[1] = (int)((long)scalar * (long)srcVec[1] >> 8);
    }

    public static final void scaleVector2InPlace(int scalar, int vec[])
    {
        vec[0] = (int)((long)scalar * (long)vec[0] >> 8);
        vec[1] = (int)((long)scalar * (long)vec[1] >> 8);
    }

    public static final void scaleVector3(int scalar, int vec1[], int vec2[])
    {
        vec2[0] = (int)((long)scalar * (long)vec1[0] >> 8);
        vec2[1] = (int)((long)scalar * (long)vec1[1] >> 8);
        vec2[2] = (int)((long)scalar * (long)vec1[2] >> 8);
    }

    /**
     * Each product is shifted on its own, so each term truncates separately. The sum of the two
     * terms is int and can overflow for large vectors.
     */
    public static final int dotVector2(int vec1[], int vec2[])
    {
        return (int)((long)vec1[0] * (long)vec2[0] >> 8) + (int)((long)vec1[1] * (long)vec2[1] >> 8);
    }

    public static final int magnitude2D(int vec[])
    {
        return approxDistance(vec[0], vec[1]);
    }

    /**
     * Approximate 3D length in the input's units, with no square root. Example: (3, 4, 0) gives
     * 4096 + 11·96 + 0 = 5152 after scaling, and 5152 >> 10 = 5. The << 10 keeps the low bits that
     * y >> 5 and x >> 2 would otherwise drop. Components of 2^21 or more overflow that shift.
     */
    public static final int approxMagnitude3D(int vec[])
    {
        int x = Math.abs(vec[0]) << 10;
        int y = Math.abs(vec[1]) << 10;
        int z = Math.abs(vec[2]) << 10;
        // These three compare-and-swaps sort the values so that x ≤ y ≤ z. Removing any of them
        // breaks the weights below.
        if(y < x)
        {
            int temp = x;
            x = y;
            y = temp;
        }
        if(z < y)
        {
            int temp = y;
            y = z;
            z = temp;
        }
        if(y < x)
        {
            int temp = x;
            x = y;
            y = temp;
        }
        // Largest + 11/32 of the middle + 1/4 of the smallest, then the << 10 scaling is undone.
        return (z + 11 * (y >> 5) + (x >> 2)) >> 10;
    }

    public static final int magnitudeVector2(int vec[])
    {
        // Squares are formed in long, and each is shifted by 8 so the sum stays in 8.8 before the
        // square root.
        return isqrt(((long)vec[0] * (long)vec[0] >> 8) + ((long)vec[1] * (long)vec[1] >> 8));
    }

    /**
     * Scales to a length of about 256 (1.0 in 8.8). A magnitude below 4 yields the zero vector,
     * which also keeps the division from using 0 or a tiny divisor. dstVec may be srcVec: mag is
     * taken first, and writing [0] does not change [1].
     */
    public static final void normalizeVector2(int srcVec[], int dstVec[])
    {
        int mag;
        if((mag = magnitude2D(srcVec)) < 4)
        {
            clearVector2(dstVec);
            return;
        } else
        {
            // Example: if magnitude2D gives 512 for (512, 0), the result is (512 << 8) / 512 =
            // 256, i.e. (256, 0).
            dstVec[0] = (int)(((long)srcVec[0] << 8) / mag);
            dstVec[1] = (int)(((long)srcVec[1] << 8) / mag);
            return;
        }
    }

    /**
     * Accepts any int angle in degrees and returns sine in 16.16, from −65536 to 65536. Java's %
     * keeps the sign of the dividend, so −30 % 360 is −30, and adding 360 makes it 330.
     */
    public static int sinDegrees(int degrees)
    {
        if((degrees %= 360) < 0)
        {
            degrees += 360;
        }
        // Each quadrant is folded into 0..90. The boundaries 90, 180 and 270 take the earlier
        // branch and give 65536, 0 and −65536.
        if(degrees <= 90)
        {
            return sinTableLookup(degrees);
        }
        if(degrees <= 180)
        {
            return sinTableLookup(180 - degrees);
        }
        if(degrees <= 270)
        {
            return -sinTableLookup(degrees - 180);
        } else
        {
            return -sinTableLookup(360 - degrees);
        }
    }

    /**
     * Precondition: 0 ≤ degrees ≤ 90. Interpolates linearly between the 6-degree table entries.
     */
    private static int sinTableLookup(int degrees)
    {
        // Required, not just a shortcut. At 90 the index is 15, and the general formula would read
        // sineTable[16], past the end of the 16-entry table.
        if(degrees == 90)
        {
            return sineTable[15];
        }
        final int index = degrees / 6;
        final int frac = degrees % 6;
        // Example: 45 gives index 7 and frac 3, so 43852 + 3 × 4851 / 6 = 43852 + 2425 = 46277.
        // The exact value is about 46341.
        return sineTable[index] + frac * (sineTable[index + 1] - sineTable[index]) / 6;
    }

    /**
     * Returns 8.8, not 16.16, so it is not on the same scale as sinDegrees. cosDegrees(0) = 65536
     * >> 8 = 256 and cosDegrees(180) = −256.
     */
    public static int cosDegrees(int degrees)
    {
        return sinDegrees(90 - degrees) >> 8;
    }


}
