/*
 * Runs a 130 by 130 pixel game on a MIDP canvas as a state machine. Each run call does one frame
 * of work for the current gameState, repaints and queues itself again with callSerially, and paint
 * draws the screen that the same state selects. The loader, menus, level play, defeat and results
 * screens are therefore all numbered states, mostly entered through changeGameState. Everything is
 * kept in static fields, and this class also writes the static fields of Actor, Hero, Bonus,
 * Sprite, Config and Igp directly. Resources come from packed libraries that openLib opens one at
 * a time and loadEntry reads in rising entry order. A level is built in steps from tile layers, a
 * collision map and a scene list before initLevel creates its actors, and a byte-code interpreter
 * with three slots runs scripted scenes by calling back into the camera, actor and event code.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    // Sine of 0..90 degrees in 6-degree steps (16.16 fixed point)
    private static int[] sineTable = {  0, 6850, 13626, 20252, 26656, 32768, 38521, 43852,
                                        48703, 53020, 56756, 59870, 62328, 64104, 65177, 65536 };
    // Angles in degrees whose cosine is 0/16 .. 16/16
    private static int[] cosTable = {   90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0 };

    /**
     * Eight 8.8 unit vectors, clockwise from straight up in screen coordinates where y grows
     * downward; 181 is 256 times 0.707 rounded. rotateIndex turns an index of this table into the
     * matching angle for sinDegrees and cosDegrees, and nearestDirection8 returns an index in this
     * same order.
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
     * Sixteen 8.8 unit vectors stepping 22.5 degrees from +x toward +y, so entry 4 points down the
     * screen and entry 12 points up. The nearest-direction helpers score candidates against these
     * and then rotate the winning index so that 0 means up, matching directions8.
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

    /**
     * A shared all-zero vector; nearestDirection16 subtracts it to get a fresh copy of its
     * argument, so nothing may write into it.
     */
    public static final int zeroVector[] = new int[2];
    public static final int bufferTable[] = new int[3];

    /**
     * Seeded from the clock once, when the class loads, and used by randomInRange; randomIndex
     * builds its own generator instead.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * One byte per map cell, derived from collisionMap through cellRules by initLevel and
     * updateTile. traceRay reads it as an unsigned level and shifts it left by 8 to compare it
     * with a ray sample's 8.8 z value.
     */
    public static byte[] mappedBytes = null;

    /**
     * Four mask, value, result triples tested against each cell's collision byte. A cell whose low
     * four bits are 8 or 10 gets 16, one whose low bits are 15 gets -1 (255 once read unsigned),
     * and 0 gives 0; any other low value matches no rule and stays 0.
     */
    private static byte cellRules[] = {15, 0,    0, 15, 15, -1, 15, 8, 16, 15, 10, 16};
    /**
     * Must stay below cellRules, because static fields initialize in textual order. 12 entries / 3
     * gives 4.
     */
    private static int cellRuleCount = cellRules.length / 3;
    /**
     * The running MIDlet; stage 4 of the loader hands it to Igp and reads the app properties
     * through it.
     */
    static GloftBIAH midlet;
    /**
     * Set by hideNotify and cleared by showNotify; each returns early when the flag already has
     * the value it would set, so a repeated notification changes nothing.
     */
    static boolean paused = false;
    private static String currentText2;
    /**
     * Sound id that was playing when the canvas was hidden, tried again when run handles the
     * resume; -1 means none. Only ids 0 to 3 are ever remembered.
     */
    private static int pausedSound = -1;
    /**
     * Set by showNotify so that the next run call performs the one-time resume work before the
     * frame.
     */
    private static boolean resumePending;
    /**
     * Cleared by state 2 while a scene with sceneMode 1 runs and set otherwise; hideNotify opens
     * the pause menu only while it is set.
     */
    private static boolean inputLocked = true;
    /**
     * Set on resume. The next loadStep call moves menuCursor back one stage instead of loading, so
     * the previous loader stage runs again.
     */
    private static boolean stepBack = false;
    /**
     * Target frame length in milliseconds; run polls the clock until this much time has passed
     * since frameTime.
     */
    private static int frameInterval = 100;
    /**
     * Measured length of the last frame in milliseconds, updated only when the clock has moved.
     */
    public static int frameDuration;
    /**
     * Running total of frame lengths in milliseconds. resetScore stores it as a level's start mark
     * and computeScore subtracts that mark to get the time taken.
     */
    private static int elapsedTime;
    /**
     * Clock time in milliseconds at which the current frame began.
     */
    private static long frameTime;
    /**
     * Incremented once per run call. Blinking effects and drawSprite's frame choice take it modulo
     * some period, so they all move with the frame rate.
     */
    public static int frameCounter;
    private static boolean active = false;
    public static Graphics graphics;
    private static Sprite systemFont;
    /**
     * keysHeld holds the key bits currently down and keysPressed those first pressed this frame.
     * newPresses and newReleases gather bits from the key callbacks between frames, and run folds
     * them in at the start of each frame. inputBlockFrames counts frames during which the
     * callbacks drop keys.
     */
    private static int keysHeld, keysPressed, newPresses, newReleases, inputBlockFrames;
    /**
     * ANDed into every key test; -1 lets every key bit through.
     */
    public static int keyState = -1;
    public static int lastKey;
    public static int keyPressCount;
    public static long lastKeyTime;
    /**
     * State of the open library: its path, the number of offsets in its header, the next entry a
     * streaming read can still reach, the offsets themselves, the cache filled when it was opened
     * with loadAll, and the stream kept open for streaming reads.
     */
    private static String libPath;
    private static int entryCount;
    private static int nextEntry;
    private static int[] entryOffsets;
    private static byte[][] cachedEntries;
    private static java.io.InputStream libStream;
    /**
     * True only when the URL-IGE property is valid and starts with the http scheme; the download
     * prompt is offered only then.
     */
    private static boolean igeEnabled;
    /**
     * Saved progress byte for the download prompt: 0 before its link is followed, 1 after, and
     * raised to 2 by the next continue or new game, which then shows state 29 once. loadSprite
     * also gives sprite 0 an extra palette while it is 2.
     */
    static byte cursorDirection = 0;
    /**
     * Saved flag set by choosing the download prompt's second item and cleared by the first; while
     * it is clear the options menu hides its fourth row.
     */
    private static boolean confirmed;
    /**
     * State to enter after the download prompt or the notice of state 29.
     */
    private static int nextState = -1;
    private static int[] levelData2 = new int[] { 122, 117 };
    /**
     * Three values per stage, starting at currentStage * 3: a time limit, then the two score
     * thresholds computeScore checks for medals 2 and 1.
     */
    private static int[] stageTargets = new int[] { 0, 0, 0, 245, 3680, 2760, 135, 5120, 3840, 215, 4560, 3420, 225, 8000, 6000, 350, 5680, 4260, 335, 7200, 5400, 535, 11840, 8880, 325, 
        6400, 4800, 535, 10880, 8160, 635, 10240, 7680, 450, 6560, 4920, 415, 7200, 5400, 400, 4000, 3000 };
    /**
     * Type per level index; isBossLevel treats 2 as a boss level, which makes level 2 the only
     * one.
     */
    private static int[] levelTypes = new int[] { 0, 0, 2, 0, 0, 0, 0, 0 };
    /**
     * Maps a stage to its level index; here the mapping is one to one.
     */
    private static int[] stageLevels = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Index into tileSetFiles per level: levels 0 to 2 use the first set, 3 and 4 the second, 5 to
     * 7 the third.
     */
    private static int[] levelTileSets = new int[] { 0, 0, 0, 1, 1, 2, 2, 2 };
    /**
     * First stage of each track plus a closing bound: the tracks cover stages 0 to 2, 3 and 4, and
     * 5 to 7, and 8 ends the last one. Several loops rely on these values rising.
     */
    private static int[] trackStarts = new int[] { 0, 3, 5, 8 };
    /**
     * Sprite ids below 40 that each level needs; isLevelSprite checks the row for levelIndex, so
     * the level loader skips the others.
     */
    private static int[][] levelSpriteIds = new int[][] {
        {0, 1, 3, 4, 40, 6, 9, 10, 18, 14, 16, 23, 8, 15},
        {0, 1, 3, 4, 40, 34, 6, 10, 14, 16, 23, 11, 8},
        {0, 1, 3, 4, 40, 34, 6, 14, 16, 23, 8},
        {0, 1, 3, 4, 40, 34, 6, 14, 16, 23, 24, 25, 18},
        {0, 1, 3, 4, 40, 6, 14, 16, 23, 24, 25, 18},
        {0, 1, 3, 4, 40, 6, 14, 16, 23, 2, 25, 18, 11, 29},
        {0, 1, 3, 4, 40, 6, 14, 16, 23, 24, 11, 29},
        {0, 1, 3, 4, 40, 34, 6, 14, 16, 23, 24, 2, 11, 29}
    };

    /**
     * Characters of currentText revealed so far.
     */
    private static int typedLength;
    /**
     * Frames left before typing continues.
     */
    private static int typingPause;
    /**
     * Dialog text being typed in the top band, or null when no dialog is up.
     */
    static String currentText;
    /**
     * Extra top offset and line count used only by the boss notice layout.
     */
    private static int textTop = 0;
    private static int textExtraLines = 0;
    /**
     * True while the boss notice is shown; it changes the layout and stops advanceText from
     * setting the hero's mode.
     */
    private static boolean bossNotice = false;
    /**
     * Set by drawText while the press-a-key prompt is showing.
     */
    private static boolean promptShown = false;
    private static boolean promptTwoLines = false;
    /**
     * Message table filled by stage 5 of the loader with indexes 0 to 125; stage 0 puts in a short
     * first table for the loading screen.
     */
    public static String[] messages;
    public static String[] helpLines = null;

    /**
     * The parsed string library: its record count, raw bytes and the offsets buildStringIndex
     * computes.
     */
    private static short recordCount;
    private static byte[] stringPack;
    private static short[] stringOffsets;
    /**
     * True while at least one script slot holds a task; paintGame and run skip all task work when
     * it is clear.
     */
    private static boolean tasksActive;
    /**
     * The level's script bytes, loaded with the scene list; startTask walks its records by task
     * id.
     */
    public static byte[] taskScripts;

    // Per-slot arrays, three slots each
    private static int[] taskAge = new int[3];
    /**
     * Task id started in each slot. It is kept after the slot is stopped, so stopTasks can still
     * match an emptied slot.
     */
    private static int[] taskIds    = new int[3];
    private static int[] animY      = new int[3];
    /**
     * Record index reached while searching for the task; -1 when a negative id was started.
     */
    private static int[] taskRecord   = new int[3];
    /**
     * First data byte, end offset and current read offset of each slot's script.
     */
    private static int[] taskStart = new int[3];
    private static int[] taskEnd  = new int[3];
    private static int[] taskPos = new int[3];
    /**
     * Instructions run in each slot since its task started; flushTask keeps running while it is
     * non-zero.
     */
    private static int[] taskOpCount = new int[3];
    /**
     * One hundred actor slots per script slot; a null array marks the script slot as free.
     */
    private static Actor[][] taskActors = new Actor[3][];
    /**
     * Thirty-two animation bases per task, set by opcode 46 and added by opcode 27.
     */
    private static int[][] taskAnimOffsets = new int[3][];
    private static int[] spriteFlags2 = new int[3];

    /**
     * Scripted camera position and goal in 8.8 pixels for camera mode 1. Each frame camX moves one
     * cameraGlideSteps-th of the remaining way to the goal, and the count falls by one, so the
     * glide ends exactly on the goal.
     */
    static int camX = 0;
    static int camY = 0;
    static int cameraGoalX = 0;
    static int cameraGoalY = 0;
    static int cameraGlideSteps = 0;
    /**
     * Key prompt started by script event 38: the accepted key bits, the digit index, whether the
     * key has been pressed, and whether the prompt is running.
     */
    private static int promptKeyMask;
    private static int promptKeyIndex;
    private static boolean promptKeyPressed;
    public static boolean keyPromptActive;

    // the key prompt's marker (script event 38): {sprite, palette}
    private static int[] promptMarker = {16, 1};
    /**
     * Index of the prompt's marker actor, or -1 before one is spawned.
     */
    private static int promptMarkerActor;
    /**
     * Eight sprite libraries and the first sprite id each one holds. An id belongs to the last
     * bank whose start is at or below it, and its entry is its distance from that start: id 25 is
     * entry 3 of the sixth library.
     */
    private static String[] spriteFiles = new String[] { "/s1", "/s2", "/s3", "/s4", "/s5", "/s6", "/s7", "/s8" };
    private static int[] spriteBankStarts = new int[] { 0, 1, 2, 10, 17, 22, 27, 42 };
    /**
     * Bank whose library is currently open for loadSprite; -1 forces the next load to open one.
     */
    private static int openSpriteBank;

    /**
     * Entry 0 of the sound library: one priority value per sound id.
     */
    private static byte[] soundPriorities;
    /**
     * Entries 5 to 10 of the sound library, kept in memory for sound ids 4 to 9.
     */
    private static byte[][] soundClips;

    /**
     * The single sound player; a new sound closes the previous player first.
     */
    private static Player musicPlayer;
    /**
     * Id of the sound last started, or -1 when none.
     */
    private static int currentSound = -1;
    /**
     * Enabled flag per sound category, indexed by playSound's category argument; the menus switch
     * both together.
     */
    private static boolean[] channelEnabled = new boolean[2];
    /**
     * Priority of the running sound for playSound's blocking test; 0 when it was started without
     * priority.
     */
    private static int playingPriority = 999;

    private static java.io.InputStream soundStream;

    /**
     * Fifty-six sprite slots indexed by sprite id, allocated on the first loadSprite call.
     */
    public static Sprite[] sprites;
    /**
     * Sprite 42, used as the general text font.
     */
    public static Sprite font;
    /**
     * Sprite 45, used for menu text; it is released while a level runs.
     */
    private static Sprite menuFont;
    /**
     * Height in pixels of the black bars at the top and bottom. 65 covers the whole 130-pixel
     * screen, and paintGame then skips actors entirely.
     */
    private static int letterboxHeight;
    /**
     * A placeholder actor made on entering state 1 and cleared in state 13 and when level loading
     * finishes.
     */
    private static Actor hero;
    private static int[] actorPositions;
    private static boolean spritesLoaded;

    /**
     * Walker for the menu cursor animation; loadMenuStep replaces it with a walker on sprite 44.
     */
    private static int[] cursorWalker = new int[] { 9, 36, 8, 95, 37, 4, 38, 5 };

    /**
     * Latch set when loadMenuStep has finished the menu sprites; resetScreen clears it, and states
     * 6, 7, 9 and 10 go through state 31 while it is clear.
     */
    private static boolean menuSpritesLoaded = false;
    /**
     * Scroll state for main menu item 2 when its text is wider than the room between marqueeLeft
     * and marqueeRight.
     */
    private static int marqueeWidth = 0;
    private static int marqueeOverflow = 0;
    private static int marqueeLeft = 20;
    private static int marqueeRight = 0;
    private static int marqueeOffset = 0;
    private static int marqueeStep = 0;
    /**
     * Horizontal offsets of level names too wide for the list, one per stage, and the shared
     * direction of their scroll; changeGameState zeroes the offsets.
     */
    private static int rowScrollStep = 1;
    private static int[] rowScroll = new int[8];
    private static int rowTextWidth = 0;
    /**
     * Menu background sprite built from /sp; null draws a plain black screen instead.
     */
    private static Sprite menuBackground = null;
    /**
     * Latch so that the main menu's music starts once per visit.
     */
    private static boolean menuMusicStarted = false;
    /**
     * Colour of the line under the selected stage; -1 draws white, since setColor uses only the
     * low 24 bits.
     */
    private static int highlightColor = -1;
    /**
     * Top of the level list band in pixels.
     */
    private static int listTop = 0x41;
    /**
     * Relies on listTop being initialized above it: 130 − 65 = 65.
     */
    private static int listHeight = 130 - listTop;
    /**
     * Y of the level list's track title.
     */
    private static int listTitleY = 10;
    /**
     * Shift binds looser than subtraction, so this is 65 + ((65 − 8) >> 1) = 65 + 28 = 93. It also
     * depends on listTop and listHeight being set first.
     */
    private static int gridOriginY = listTop + (listHeight - 8 >> 1);
    private static int[] enemyPath = null;
    private static boolean clipping = true;
    /**
     * Difficulty 0 to 3, saved. It indexes killPoints, retryPoints and the best scores, and
     * initLevel maps it to Bonus.difficultyLevel.
     */
    public static int difficulty = 1;
    /**
     * Highest difficulty that may be chosen, saved; advanceStage raises it to 3 after the last
     * track on difficulty 1.
     */
    private static int unlockedDifficulty = 1;
	/**
	 * Credit lines loaded once on entering state 17 and dropped when the credits are left.
	 */
	private static String[] creditLines;
    /**
     * Y of the credit list's start; run moves it by creditsSpeed each frame.
     */
    private static int creditsY;
    private static int creditsSpeed;
    /**
     * True when the credits follow the finished game rather than the main menu; it changes their
     * layout and exit keys.
     */
    private static boolean endingCredits;
    /**
     * Difficulty whose best scores the scoreboard shows.
     */
    private static int scoresDifficulty;
    /**
     * Index into helpPageIds of the help page shown.
     */
    private static int helpPage = 0;

    /**
     * Message ids of the help pages, one per page.
     */
    private static int[] helpPageIds = new int[] { 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89 };
    private static int[] cardPairs = new int[] { 5, 0, 7, 1, 7, 0, 9, 0, 6, 1, 6, 0, 8, 1, 8, 0, 12, 0, 152, 0, 42, 0, 153, 0 };
    private static int[] cardFaces = new int[] { 37, 39, 41, 43, 36, 38, 42, 44, 40, 35, 35, 45 };
    private static int[] cardOrder = new int[] { 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 35 };

    private static int dialogLine = 0x41;
    /**
     * Message id shown by the confirm dialog of state 19.
     */
    private static int dialogMessage = 0x76;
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
    /**
     * Style passed to the dialogs opened during play; being non-zero, it selects the second input
     * handling of state 19.
     */
    private static int baseY = 1;
    /**
     * Confirm dialog settings: where the cancel key leads, the style, and the state confirm leads
     * to.
     */
    private static int dialogCancelState;
    private static int dialogStyle;
    private static int dialogScroll;
    private static int dialogTimer;
    /**
     * Set while loadLevelScreen runs; if the canvas resumes meanwhile, run calls loadLevelScreen
     * again.
     */
    static boolean levelLoading = false;

    public static final int colorPalette[][] = { 
        { 0x35, 0x41, 0x44, 0x34 }, 
        { 0x35, 0x41, 0x44, 0x34 }, 
        { 0x35, 0x41, 0x44, 0x34 }, 
        { 0x35, 0x41, 0x44, 0x34 } 
    };
    /**
     * True while the hero stands on a cell with bit 32; boss levels start with it set. It switches
     * the boss layer palettes, hides map layer 1, blacks out layer-0 cells without bit 32, and
     * decides which actors are drawn and tracked by the camera.
     */
    public static boolean heroOnFlaggedTile = false;
	/**
	 * Number of tile layers, always 2 after loadLevel.
	 */
	private static int layerCount;
    /**
     * One tile sprite per layer.
     */
    private static Sprite[] tileSprites;
    /**
     * Raw tile data per layer, rearranged by remapTiles once loading ends.
     */
    private static byte[][] animationSheets;
    private static short[][] layerMaps; // layer tile index map
    private static byte[][] layerCells; // per-layer cell tile indices
    public static int[] layerWidths; // layer width in cells
    private static int[] layerHeights; // layer height in cells
    private static int[] layerSizes; // layer cell count
    private static byte[] cellDrawFlags; // per-cell draw flags, two bits per layer
    /**
     * Per-cell flag byte copied from physicsData, with 255 turned into 0. Bit 8 is what
     * isAreaBlocked and scanDistance test, bit 16 marks cells whose layer-1 tile drawFlaggedTiles
     * redraws, and bit 32 marks the cells that set heroOnFlaggedTile.
     */
    public static byte[] collisionMap;
    /**
     * Map size in cells, taken from layer 0.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Map size in 8.8 units, where one 8-pixel cell is 2048.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * The level's collision bytes read from /phy, kept unchanged so initLevel can copy them again
     * on a restart.
     */
    public static byte[] physicsData;

    /**
     * State the pause menu, the defeat menu and restarts go back to.
     */
    private static int resumeState = 0;
    /**
     * Chooses both run's update and paint's screen; -1 makes run save the settings and destroy the
     * MIDlet.
     */
    public static int gameState = 0;
    /**
     * Set to 1 when a scene is skipped; paintGame then skips two paints.
     */
    private static int frameSkip = 0;
    /**
     * Asks for a complete redraw. Screens that otherwise repaint only what changes clear it after
     * drawing everything, and changeGameState sets it.
     */
    private static boolean drawPending = true;
    /**
     * Set once the boss notice has been shown, so the following beginPlay goes straight into the
     * level.
     */
    private static boolean skipBossNotice = false;
    /**
     * Set on entering the main menu and cleared on entering state 1; while set, leaving the stage
     * intro returns to the level list instead of asking.
     */
    private static boolean cameraLocked = false;

    private static String[] mapFiles = new String[] { "/m1", "/m2", "/m3", "/m4", "/m5", "/m6", "/m7", "/m8" };
    private static String[] tileSetFiles = new String[] { "/tile1", "/tile2", "/tile3" };
    /**
     * The level's scene list, loaded by the level loader and dropped once initLevel has parsed it.
     */
    private static byte[] sceneData;

    /**
     * Selected row in menus, and also the step counter of the loaders, the stage intro and the
     * results screen. changeGameState zeroes it, and state 18 keeps the previous state in it.
     */
    public static int menuCursor = -1;
    /**
     * Level whose map, tiles and sprites are loaded; advanceStage sets it from stageCursor.
     */
    public static int levelIndex;
    /**
     * Stage being played, 0 to 7; it indexes stageTargets and the best scores.
     */
    public static int currentStage;

    /**
     * Number of stages that may be chosen in the level list, saved.
     */
    private static int unlockedStages = 0;
    /**
     * Highest stage reached, 0 to 7, saved; continue opens the level list there.
     */
    private static int furthestStage = 0;
    /**
     * Track and stage selected in the level list.
     */
    private static int stageTrack;        
    private static int stageCursor;      
    /**
     * While set, the level list draws every unselected row in the dimmed palette.
     */
    private static boolean isOnGround;
    /**
     * Saved latch so the vehicle hint is shown only once.
     */
    private static boolean hintShown = false;
    /**
     * Values shown in the status bar when it was last drawn; paintGame redraws the bar only when
     * one of them changes or drawPending is set.
     */
    private static int cachedState = -1;
    private static int cachedKeys = -1;
    private static int cachedMode = -1;
    private static int cachedBar = -1;
    private static int cachedCount = -1;
    private static int cachedCells = -1;
    /**
     * The scene record buffer holds actorSlots + 4 fields, so a record may have at most that many.
     */
    private static int actorSlots = 30;
    /**
     * Size of Actor.actorList; every scene record's id must be below it.
     */
    public static int actorListSize = 400;
    /**
     * Camera behaviour: 0 follows the hero, 1 glides to a scripted goal, 4 follows cameraTarget, 5
     * holds the goal; run dispatches on it each frame.
     */
    private static int cameraMode;
    /**
     * Top-left corner of the view in map pixels. A smooth camera step replaces the array rather
     * than writing into it.
     */
    public static int[] cameraPos = new int[2];
    /**
     * Camera step taken in the last frame, per axis.
     */
    private static int[] cameraMove = new int[2];
    private static int[] bulletY = new int[2];
    /**
     * Corner the camera is heading for this frame.
     */
    private static int[] cameraGoal = new int[2];
    /**
     * 1 while a scripted scene runs: the letterbox bars stay, the hero gets no input, and a
     * confirm key skips the scene.
     */
    private static int sceneMode;
    /**
     * Range allowed for the camera corner as minimum x, minimum y, maximum x and maximum y in
     * pixels; updateCooldowns returns each side to the map edge once its cooldown is zero.
     */
    public static int[] viewBounds = new int[4];
    public static int[] clampedBounds = new int[4];
    /**
     * Actor followed in camera mode 4.
     */
    private static Actor cameraTarget;
    /**
     * Frame reached in the shake effect and its length in frames.
     */
    private static int shakeFrame;
    private static int shakeLength;
    public static boolean shaking;
    public static int shakeMode;
    /**
     * Frames for which side i of viewBounds keeps its current value before updateCooldowns puts it
     * back at the map edge.
     */
    public static int[] cooldowns = new int[4];

    /**
     * Percentage used by updateCameraTarget: targets must lie within this share of the view, and
     * the view centre moves half of it, 40 percent of the way, toward them.
     */
    private static int cullRadius = 80;
    /**
     * 104 and 84 pixels in 8.8, the first distance filter applied to camera targets.
     */
    private static int maxDistX = 26624;
    private static int maxDistY = 21504;

    /**
     * Camera look-ahead per axis in pixels, from -32 to 32.
     */
    private static int[] cameraLead = new int[2];
    /**
     * Fixed camera goal per axis set by events 45 and 46; updateCamera uses a value only when it
     * is above 8.
     */
    private static int[] cameraOverride = new int[2];
    /**
     * Frames the camera keeps following after the player stops moving.
     */
    private static int cameraFollowFrames;
    /**
     * The results screen as commands of six ints each: type, colour, x, y, parameter and value.
     * drawResults interprets them, and computeScore writes the medal into the last two.
     */
    private static int[] drawCommands = new int[] { 2, 0, 65, 65, 43, 6, 6, 0, 65, 65, 43, 0, 1, 0, 65, 7, 3, 40, 1, 0, 5, 70, 20, 42, 3, 3, 122,
        70, 24, 0, 1, 0, 5, 77, 20, 43, 3, 3, 122, 77, 24, 1, 1, 0, 5, 84, 20, 44, 3, 3, 122, 84, 24, 2, 1, 0,
        5, 91, 20, 45, 3, 3, 122, 91, 24, 3, 5, -1, 0, 96, 130, 96, 4, 0, 1, 100, 20, 46, 3, 3, 110, 100, 24, 4,
        4, 3, 1, 107, 20, 47, 2, 3, 118, 99, 46, -1, 1, 0, 75, 107, 17, 0 };
    /**
     * Score parts of a level: [0] time, [1] and [2] counts weighted by killPoints and retryPoints,
     * [3] a count worth 500 each, [4] the total, [5] the sum of this difficulty's best scores.
     * During play [0] holds the start time.
     */
    public static int[] scoreValues = new int[6];
    /**
     * scoreValues copied at level start and by captureState; a restart from the snapshot copies
     * them back.
     */
    private static int[] checkpointScores = new int[6];
    /**
     * Best total per stage and difficulty, at stage + difficulty * 8; saved.
     */
    private static int[] bestScores = new int[32];
    /**
     * Points per unit of scoreValues[1] and [2], per difficulty.
     */
    private static int[] killPoints = new int[] { 50, 50, 50, 50 };
    private static int[] retryPoints = new int[] { -100, -100, -100, -100 };
    /**
     * Defeat screen phase: 1 while the intro animation plays, 3 while its menu takes input.
     */
    private static int menuMode;
    /**
     * Message ids of the defeat menu's three rows.
     */
    private static int[] defeatMenuItems = new int[] { 11, 12, 7 };
    /**
     * Walker arrays for the defeat screen's two animations, on sprites 47 and 44.
     */
    private static int[] enemySpawnX;
    private static int[] backgroundData;
    private static int backgroundOffset;
    /**
     * Set before the defeat menu opens a confirm dialog, so that cancelling back to state 3 shows
     * the menu at once without the intro.
     */
    private static boolean hardMode = false;
    /**
     * State 4 waits until this reaches 2; event 24 and the cheats set it to 0 to get that short
     * wait, while resume and the boss notice set 2 to skip it.
     */
    static int selectedTab = 0;
    /**
     * Above zero while the bonus page after the last level is shown.
     */
    private static int bonusTimer = 0;
    /**
     * Message ids of the pause menu rows; 32 is the sound row, drawn as a label and a value.
     */
    private static int[] pauseMenuItems = new int[] { 3, 6, 32, 4, 7, 5 };
    /**
     * Floating hint text and its data: screen x, y, a counter run raises each frame, 16, and the
     * counter value at which the hint disappears.
     */
    static String hintText;
    static int[] hintArgs = new int[5];
    /**
     * State that state 31 enters once the menu sprites are loaded.
     */
    private static int stateAfterLoad = -1;
    /**
     * Panel drawn behind a hint, as drawPrimitives records of seven ints.
     */
    private static int[] hintPanelShape = new int[] { 1, 2, 2, 2, 2, 16308631, 16672, 0, 2, 0, 2, 0, 0, 8480, 0, 2, 1, 2, 1, 16624926, 8480, 0, 2, 0,
        2, 0, 0, 16704, 0, 2, 1, 2, 1, 15856608, 16704, 0, 0, 2, 0, 2, 0, 16416, 0, 1, 2, 1, 2, 15856608, 16416,
        0, 0, 2, 0, 2, 0, 16673, 0, 1, 2, 1, 2, 16624926, 16673, 0, 1, 1, 1, 1, 0, 8224, 0, 1, 1, 1, 1, 0,
        16448, 0, 1, 1, 1, 1, 0, 16705, 0, 1, 1, 1, 1, 0, 8481 };
	private static int actorLinks[][];
	private static int frameDurations[];
    /**
     * Bit k is set while cheat code k is on; bit 0 also gates testing of the other codes.
     */
    public static int cheatFlags = 0;
   /**
    * Frames the cheat notice stays on screen, and its text.
    */
   private static int cheatNoticeTimer;
   private static String cheatNotice;
    /**
     * Keys entered since the last 524288 press, at most five.
     */
    private static int[] cheatKeys = new int[5];
   private static int cheatKeyCount;
    /**
     * Key sequences per cheat, in the same order as cheatNames and the bits of cheatFlags.
     */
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
    /**
     * The wrapping tile buffer and its graphics; scrollTo redraws only tiles that scroll into it,
     * and drawMap shows it in four pieces.
     */
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;


    private static long[] timers;

    static boolean gameActive;
    private static boolean repaintNeeded;
    private static int stepCounter;
    private static boolean firstLoad;

    private static int[] heroC;
    private static String[] textLines;

    /**
     * Canvas width; the play view uses all of it.
     */
    public static final int SCREEN_WIDTH = 130;

    /**
     * Canvas height; the play view is 120 pixels, leaving 10 for the status bar.
     */
    public static final int SCREEN_HEIGHT = 130;

    /**
     * Height of the soft-key strip that drawBackground clears at the bottom.
     */
    public static final int MENU_HEIGHT = 13;

    private static int modeCountia;           
    private static int eyeWalker;
    private static boolean banan;      

    /**
     * Set on entering state 16; while set the main menu leaves out sprite 47's marker beside item
     * 2.
     */
    private static boolean hideHeader;  

	/**
	 * The MIDlet-Version property, read once for the credits and then dropped.
	 */
	private static String appVersion;
    private static boolean isRepainting;
	private static int resourceCount;
    private static int resourceOffsets[];
	private static boolean sweepRunning;
	private static int stageData[];
	private static int stageInfo[];
	private static int workArray[];
	private static Actor[][] actorGrid;
	private static long[] channelTimes;

	private static boolean soundEnabled;
	private static boolean running;
	private static Sprite titleSprite;
	private static int menuIndex;
	public static int currentKey;
	private static String pendingText;
	public static int loopCount;
	private static int loadStep;
	private static int levelData3[];
	private static int bitIndex;
	private static int resourceOffset;
	private static boolean resourceOpen;
	private static boolean savePending;
	private static int cursorSteps[];
	private static int tileOffsets[];
	private static int actorCount3;
	private static boolean musicPlaying;
	public static boolean hudHidden;
	private static Sprite mapSprite;

    private static int[] workBuffer;
    private static int keyCode;
    private static int keyRepeat;
    public static byte[] resourceData;
    private static int offsetX;
    private static int offsetY;
    private static int menuState;
    /**
     * Order built by shuffleOrder, a permutation of 0, 1 and 2.
     */
    private static int[] shuffledOrder;

    private static int counter;
    private static Actor currentActor;
    private static int step;
    public static int[] intBuffer;
    public static byte[] byteBuffer;
    static String pauseText;
    // [0..1] hero position, [2..3] hero movement, [4] game mode, then two flag bits per actor
    private static int[] savedState;
    // the kind of the hero's weapon at the snapshot
    private static int savedWeaponKind;
    // bounds and home arrays of the saved actors, two entries per actor
    private static int[][] savedArrays;
    // five entries per saved actor: index, state, timer, x, y
    private static int[] savedActorInfo;
    /**
     * Position the tile buffer currently matches, in pixels and in tiles; -1 makes scrollTo redraw
     * the whole buffer.
     */
    private static int scrollX;
    private static int scrollY;
    private static int scrollTileX;
    private static int scrollTileY;
    /**
     * Screen area the map occupies, 130 by 120 once a level is set up.
     */
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Size of the tile buffer in pixels.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Tiles across and down the buffer, used for strip redraws.
     */
    private static int viewColumns;
    private static int viewRows;

   private static int animationTimer;
   public static long elapsedTicks;
   private static int dialogConfirmState;
    /**
     * Calls each script slot still has to wait before it runs its next instruction.
     */
    private static int[] taskWait = new int[3];
    // message ids of the eight main menu items: continue, new game, more games, high scores, options, help, about, exit
    private static int[] mainMenuItems = new int[] { 13, 14, 16, 17, 19, 4, 24, 5 };
    // message ids of the download prompt's two items
    private static int[] downloadPromptItems = new int[] { 117, 118 };
    /**
     * The vector helpers work on int arrays. Each output component is written only after the
     * inputs it needs have been read, so an output array may also be one of the inputs, as
     * computeStep relies on.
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
     * Multiplies by an 8.8 scalar through long arithmetic so large components do not overflow
     * before the shift; 384 makes a vector 1.5 times as long.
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
     * 8.8 dot product with each product shifted separately, so two parallel 256-long vectors give
     * about 256.
     */
    public static final int dotVector2(int vec1[], int vec2[])
    {
        return (int)((long)vec1[0] * (long)vec2[0] >> 8) + (int)((long)vec1[1] * (long)vec2[1] >> 8);
    }

    /**
     * Fast length from approxDistance, off by a few percent; magnitudeVector2 computes a true
     * square root.
     */
    public static final int magnitude2D(int vec[])
    {
        return approxDistance(vec[0], vec[1]);
    }

    /**
     * Sorts the three absolute components so z is the largest and x the smallest, then returns z +
     * 11/32 y + 1/4 x; scaling by 1024 keeps the fractions in integer arithmetic. (256, 0, 0)
     * gives 256 and (256, 256, 256) gives 256 + 88 + 64 = 408.
     */
    public static final int approxMagnitude3D(int vec[])
    {
        int x = Math.abs(vec[0]) << 10;
        int y = Math.abs(vec[1]) << 10;
        int z = Math.abs(vec[2]) << 10;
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
        return (z + 11 * (y >> 5) + (x >> 2)) >> 10;
    }

    /**
     * Squares each component in 8.8 through long and passes the 8.8 sum to isqrt, so (768, 1024),
     * that is (3, 4), gives 2304 + 4096 = 6400 and a length of 1280, that is 5.
     */
    public static final int magnitudeVector2(int vec[])
    {
        return isqrt(((long)vec[0] * (long)vec[0] >> 8) + ((long)vec[1] * (long)vec[1] >> 8));
    }

    /**
     * Scales to about 256 using the approximate length. Lengths below 4, a sixty-fourth of a
     * pixel, give the zero vector, so a tiny or zero input never divides by zero. (768, 1024)
     * becomes (155, 207).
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
            dstVec[0] = (int)(((long)srcVec[0] << 8) / mag);
            dstVec[1] = (int)(((long)srcVec[1] << 8) / mag);
            return;
        }
    }

    /**
     * Folds any angle into 0 to 90 by symmetry and returns the sine in 16.16, so 30 gives 32768
     * and 210 gives -32768. Java's % keeps the sign of its left side, hence the correction for
     * negative angles.
     */
    public static int sinDegrees(int degrees)
    {
        if((degrees %= 360) < 0)
        {
            degrees += 360;
        }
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
     * Interpolates linearly between 6-degree entries, so 33 degrees gives 32768 + 3 * 5753 / 6 =
     * 35644. The input must lie in 0 to 90.
     */
    private static int sinTableLookup(int degrees)
    {
        if(degrees == 90)
        {
            return sineTable[15];
        }
        final int index = degrees / 6;
        final int frac = degrees % 6;
        return sineTable[index] + frac * (sineTable[index + 1] - sineTable[index]) / 6;
    }

    /**
     * Returns 8.8, not 16.16 like sinDegrees: cosine 0 is 256 and cosine 60 is 128.
     */
    public static int cosDegrees(int degrees)
    {
        return sinDegrees(90 - degrees) >> 8;
    }


    /**
     * Inverse cosine: takes a cosine in 8.8, 0 to 256, and returns its angle in degrees by
     * interpolating cosTable at steps of 16.
     */
    public static int lookupSine(int cosine) {
        // Cosine 256 would interpolate toward index 17, past the table, so entry 16 is returned
        // directly; values above 256 overrun the same way.
        if (cosine == 256) {
            return cosTable[16];
        }
        int index = cosine / 16;
        int offset = cosine % 16;
        int step = cosTable[index + 1] - cosTable[index];
        // Cosine 20 gives index 1, offset 4: 86 + 4 * (-4) / 16 = 85.
        return cosTable[index] + (offset * step / 16);
    }

    /**
     * Newton's method on value << 8, so an 8.8 input gives an 8.8 root: 256 (1.0) returns 256 and
     * 1024 (4.0) returns 512. Each step averages the guess with the quotient, and it stops once
     * half their difference is at most 1. Inputs of 1 or less return 0.
     */
    public static int isqrt(long value) {
        if (value < 0) {
            return 0;
        }
        if (value <= 1) {
            return 0;
        }
        long guess = value / 2;
        while (true) {
            long quotient = (value << 8) / guess;
            if (Math.abs((guess - quotient) / 2) <= 1) {
                return (int) guess;
            }
            guess = (guess + quotient) / 2;
        }
    }

    /**
     * Octagonal estimate equal to the larger component plus 5/16 of the smaller. (768, 1024) gives
     * 1792 - 384 - 192 + 48 = 1264 against a true 1280; the result ranges from about 7 percent
     * low, for equal components, to about 5 percent high.
     */
    public static int approxDistance(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int smaller = Math.min(absX, absY);
        return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
    }

    /**
     * Rectangles are {left, top, right, bottom} with inclusive edges, so rectangles that only
     * touch count as overlapping.
     */
    public static boolean rectsOverlap(int[] a, int[] b) {
        if (a[2] < b[0] || b[2] < a[0] || a[3] < b[1] || b[3] < a[1]) {
            return false;
        }
        return true;
    }

    /**
     * Shifts both corners by delta in place.
     */
    public static void moveRect(int[] rect, int[] delta) {
        rect[0] += delta[0];
        rect[1] += delta[1];
        rect[2] += delta[0];
        rect[3] += delta[1];
    }

    /**
     * Writes rect shifted by offset into out, leaving rect unchanged.
     */
    public static void offsetRect(int[] rect, int[] out, int[] offset) {
        out[0] = rect[0] + offset[0];
        out[1] = rect[1] + offset[1];
        out[2] = rect[2] + offset[0];
        out[3] = rect[3] + offset[1];
    }

    /**
     * Turns heading toward the target by scale, an 8.8 fraction. Both directions are normalised,
     * the heading moves scale/256 of the way to the target direction, and the result is normalised
     * again and given length speed. Scale 256 aims straight at the target, 0 keeps the heading,
     * and 128 takes a direction between them.
     */
    public static int[] computeStep(int[] from, int[] heading, int[] target, int speed, int scale) {
        int[] delta = differenceVector2(target, from);
        int[] unitDir = cloneVector2(heading);
        normalizeVector2(delta, delta);
        normalizeVector2(unitDir, unitDir);
        int[] step = differenceVector2(delta, unitDir);
        scaleVector2InPlace(scale, step);
        addVector2(unitDir, step, step);
        normalizeVector2(step, step);
        scaleVector2InPlace(speed, step);
        return step;
    }

    /**
     * Polar to Cartesian: out is value times the cosine and sine of angle, both in 8.8, with y
     * growing downward on screen. Value 512 at angle 0 gives (512, 0) and at angle 90 gives (0,
     * 512).
     */
    final static void scaleVector(int value, int angle, int[] out) {
        out[0] = (int) ((((long) value * cosDegrees(angle)) >> 8));
        out[1] = (int) (((long) value * (sinDegrees(angle) >> 8)) >> 8);
    }

    /**
     * Uses the exact length; range is in the same 8.8 units as the positions, and facing should be
     * a unit vector for the cone test to mean halfAngle degrees.
     */
    public static boolean canReach(int[] from, int[] to, int[] facing, int range, int halfAngle) {
        int[] delta;
        int length;
        if ((length = magnitudeVector2(delta = differenceVector2(to, from))) > range) {
            return false;
        }
        if (length == 0) {
            return true;
        }
        // Length 0 has already returned, so this division never sees zero; the dot test accepts
        // directions within halfAngle degrees of facing.
        delta[0] = (int) (((long) delta[0] << 8) / length);
        delta[1] = (int) (((long) delta[1] << 8) / length);
        if (dotVector2(delta, facing) >= cosDegrees(halfAngle)) {
            return true;
        }
        return false;
    }

    public static int[] moveToward(int[] from, int[] to, int distance, int total) {
        int[] diff = differenceVector2(to, from);
        int ratio = (distance << 8) / total;
        int[] result;
        (result = new int[2])[0] = from[0] + ((diff[0] * ratio) >> 8);
        result[1] = from[1] + ((diff[1] * ratio) >> 8);
        return result;
    }

    /**
     * Approximate distance, and strictly below range.
     */
    public static boolean withinRange(int[] a, int[] b, int range) {
        if (approxDistance(a[0] - b[0], a[1] - b[1]) < range) {
            return true;
        }
        return false;
    }

    /**
     * Angle in degrees of directions8 entry index: 0 (up) gives 270, 2 (right) gives 0 and 4
     * (down) gives 90, matching sinDegrees with y growing downward.
     */
    public static final int rotateIndex(int index) {
        return (index * 45 + 270) % 360;
    }

    /**
     * The input is copied by the subtraction, normalised and scored against every candidate by dot
     * product; a zero vector scores 0 everywhere and yields 4. The added 4 turns directions16's
     * order, which starts at +x, into one that starts at up, twice as fine as directions8.
     */
    public static final int nearestDirection16(int[] vec) {
        int[] dirVec = differenceVector2(vec, zeroVector);
        int[] normalized = dirVec;
        normalizeVector2(dirVec, dirVec);
        int[] scores = new int[16];
        // All sixteen entries of directions16 are scored; ties keep the lowest index, and the result
        // is rotated by four of sixteen steps.
        for (int i = 0; i < 16; i++) {
            scores[i] = (normalized[0] * directions16[i][0]) + (normalized[1] * directions16[i][1]);
        }
        int best = Integer.MIN_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < 16; i++) {
            if (scores[i] > best) {
                best = scores[i];
                bestIndex = i;
            }
        }
        return (bestIndex + 4) % 16;
    }

    /**
     * Scores from minus to, so the result points from to toward from; the added 2 maps the scan's
     * order onto directions8, which starts at up. A zero difference returns 2.
     */
    public static int nearestDirection8(int[] from, int[] to) {
        int[] delta = differenceVector2(from, to);
        int[] normalized = delta;
        normalizeVector2(delta, delta);
        int[] scores = new int[8];
        for (int i = 0; i < 8; i++) {
            // Only even entries of directions16 are scored, giving eight candidates; the result is
            // rotated by two of eight steps.
            scores[i] = (normalized[0] * directions16[i << 1][0]) + (normalized[1] * directions16[i << 1][1]);
        }
        int best = Integer.MIN_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < 8; i++) {
            if (scores[i] > best) {
                best = scores[i];
                bestIndex = i;
            }
        }
        return (bestIndex + 2) % 8;
    }

    /**
     * A gap larger than 4 returns the negated difference, a gap below 4 returns it as is, and a
     * gap of exactly 4 returns 0: from 0 to 6 gives -6, to 2 gives 2, and to 4 gives 0.
     */
    public static int signedDelta(int from, int to) {
        int delta;
        int excess;
        if ((excess = Math.abs(delta = to - from) - 4) > 0) {
            return -delta;
        }
        if (excess < 0) {
            return delta;
        }
        return 0;
    }

    /**
     * True when value and mask share any bit.
     */
    public static final boolean hasBits(int value, int mask) {
        if ((value & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive at both ends; (-3, 3) returns one of seven values and (0, 0) always 0.
     */
    public static final int randomInRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    // Counts consecutive flagged tiles from the start cell in the given direction, up to the limit.
    private static int scanDistance(int px, int py, int dir, int limit) {
        int start = 0;
        int end = 0;
        // Directions 0, 2, 4 and 6 are up, right, down and left in cell terms. end is the last
        // cell to test, limit cells away and clamped to the map edge, so up to limit + 1 cells are
        // counted, the start cell included.
        switch (dir) {
            case 0: {
                end = (start = py) - limit;
                if (end < 0) {
                    end = 0;
                }
                break;
            }
            case 2: {
                end = (start = px) + limit;
                if (end >= mapWidth) {
                    end = mapWidth - 1;
                }
                break;
            }
            case 4: {
                end = (start = py) + limit;
                if (end >= mapHeight) {
                    end = mapHeight - 1;
                }
                break;
            }
            case 6: {
                end = (start = px) - limit;
                if (end < 0) {
                    end = 0;
                }
                break;
            }
        }
        int count = 0;
        if (dir == 0) {
            for (int i = start; i >= end && hasTileFlag(px, i, 8); i--) {
                count++;
            }
            return count;
        } else if (dir == 4) {
            for (int i = start; i <= end && hasTileFlag(px, i, 8); i++) {
                count++;
            }
            return count;
        } else if (dir == 6) {
            for (int i = start; i >= end && hasTileFlag(i, py, 8); i--) {
                count++;
            }
            return count;
        } else if (dir == 2) {
            for (int i = start; i <= end && hasTileFlag(i, py, 8); i++) {
                count++;
            }
            return count;
        }
        // Any direction other than 0, 2, 4 or 6 returns -1.
        return -1;
    }

    /**
     * Mode 1 compares the runs of bit-8 cells upward and downward and mode 0 those to the left and
     * right, and returns the direction whose run is shorter: 3 cells up and 1 down gives 4. Equal
     * runs, other modes and cells outside the map give -1.
     */
    public static int chooseDirection(int px, int py, int mode, int limit) {
        if (isOutsideMap(px, py)) {
            return -1;
        }
        if (mode == 1) {
            int d0 = scanDistance(px, py, 0, limit);
            int d4 = scanDistance(px, py, 4, limit);
            if (d0 == -1 && d4 != -1) {
                return 4;
            } else if (d4 == -1 && d0 != -1) {
                return 0;
            } else if (d0 == -1 && d4 == -1) {
                return -1;
            } else if (d0 > d4) {
                return 4;
            } else if (d0 < d4) {
                return 0;
            } else {
                return -1;
            }
        } else if (mode == 0) {
            int d6 = scanDistance(px, py, 6, limit);
            int d2 = scanDistance(px, py, 2, limit);
            if (d6 == -1 && d2 != -1) {
                return 2;
            } else if (d2 == -1 && d6 != -1) {
                return 6;
            } else if (d6 == -1 && d2 == -1) {
                return -1;
            } else if (d6 > d2) {
                return 2;
            } else if (d6 < d2) {
                return 6;
            } else {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Recomputes one cell's mappedBytes entry with the same rules initLevel applies to the whole
     * map; call it after changing that cell's collisionMap byte.
     */
    public static void updateTile(int x, int y) {
        int index = x + y * mapWidth;
        mappedBytes[index] = 0;
        for (int i = 0; i < cellRuleCount; i++) {
            // Rules are mask, expected value, result triples; the first cellRuleCount rules are tested,
            // the last match wins, and with no match the tile stays 0.
            if ((collisionMap[index] & cellRules[i * 3]) == cellRules[i * 3 + 1]) {
                mappedBytes[index] = cellRules[i * 3 + 2];
            }
        }
    }

    // Steps along the delta from the origin until a position leaves the map or lies below the tile height.
    public static boolean traceRay(int[] origin, int[] delta, int[] prevPos, int[] hitInfo) {
        int[] step = new int[3];
        int[] pos = new int[3];
        int[] tile = new int[2];
        int[] prevTile = new int[2];
        int[] dirDelta = new int[2];

        // steps is the length in whole pixels plus one, so samples fall about a pixel apart and
        // the loop takes steps + 1 of them from the origin to origin + delta. A 16-pixel ray
        // (4096) gives 17 steps and 18 samples.
        int magnitude = approxMagnitude3D(delta);
        int steps = (int) (((long) magnitude << 8) >> 8) >> 8;
        steps++;

        for (int i = 0; i <= steps; i++) {
            step[0] = delta[0] * i / steps;
            step[1] = delta[1] * i / steps;
            step[2] = delta[2] * i / steps;
            addVector3(origin, step, pos);
            tile[0] = pos[0] / 2048;
            tile[1] = pos[1] / 2048;

            subtractVector2(tile, prevTile, dirDelta);

            // A sample is free while it lies inside the map and its z is at or above the cell's
            // mappedBytes level; the first sample that is not free is the hit.
            if (!isOutOfBounds(pos)
                    && pos[2] >= (mappedBytes[(pos[1] / 2048) * mapWidth + (pos[0] / 2048)] & 0xFF) << 8) {
                copyVector2(prevTile, tile);
                continue;
            } else {
                // hitInfo receives the cell's collision byte in [0], the side entered in [1], the
                // column and row in [2] and [3], and in [4] whether the sample crossed into a new
                // cell.
                hitInfo[2] = pos[0] / 2048;
                hitInfo[3] = pos[1] / 2048;

                hitInfo[0] = getTileType(pos);

                // A hit on the first sample means the origin itself is blocked; prevPos then
                // becomes zero and the side is 0.
                if (i == 0) {
                    clearVector3(prevPos);
                    hitInfo[1] = 0;
                } else {
                    // The side faces back along the ray: moving right gives 6 and moving down
                    // gives 0, and a vertical cell change overrides a horizontal one. When the
                    // cell did not change, [1] keeps whatever it held before.
                    if (dirDelta[0] > 0) {
                        hitInfo[1] = 6;
                    } else if (dirDelta[0] < 0) {
                        hitInfo[1] = 2;
                    }

                    if (dirDelta[1] > 0) {
                        hitInfo[1] = 0;
                    } else if (dirDelta[1] < 0) {
                        hitInfo[1] = 4;
                    }

                    if (dirDelta[0] == 0 && dirDelta[1] == 0) {
                        hitInfo[4] = 0;
                    } else {
                        hitInfo[4] = 1;
                    }

                    // prevPos is the last free sample as an offset from the origin, not an
                    // absolute position.
                    prevPos[0] = delta[0] * (i - 1) / steps;
                    prevPos[1] = delta[1] * (i - 1) / steps;
                    prevPos[2] = delta[2] * (i - 1) / steps;
                }

                return true;
            }
        }

        // Nothing was hit along the whole delta.
        return false;
    }

    /**
     * A walker is six ints: tick within the current frame, frame index, sprite id, animation,
     * flags whose bit 1 means the animation finished, and an override frame where 0 means none.
     * New walkers start with bit 1 set, so their first step restarts them.
     */
    private static int[] newWalker(int spriteIndex) {
        int[] walker;
        (walker = new int[6])[2] = spriteIndex;
        walker[5] = 0;

        walker[4] |= 1;

        return walker;
    }

    /**
     * Starts animation anim from its first frame and clears the finished bit.
     */
    private static void resetWalker(int[] walker, int anim) {
        walker[3] = anim;
        walker[1] = 0;
        walker[0] = 0;

        walker[4] &= ~1;
    }

    /**
     * Advances one tick. The frame moves on once the sprite's delay for it has passed, and after
     * the last frame the walker wraps to frame 0, sets bit 1 and returns true; a finished walker
     * restarts on its next step, so the animation loops.
     */
    private static boolean stepWalker(int[] walker) {
        if (hasBits(walker[4], 1)) {
            resetWalker(walker, walker[3]);
        }
        walker[0]++;

        if (walker[0] >= sprites[walker[2]].getFrameDelay(walker[3], walker[1])) {
            walker[0] = 0;
            walker[1]++;

            if (walker[1] >= sprites[walker[2]].getFrameCount(walker[3])) {
                walker[1] = 0;
                walker[4] |= 1;
                return true;
            }
        }

        return false;
    }

    /**
     * The override frame is set on the shared sprite only for this draw and cleared again
     * afterwards, so other users of that sprite are not affected.
     */
    private static void drawWalker(int[] walker, Graphics g, int x, int y, int flags) {
        if (walker[5] != 0) {
            sprites[walker[2]].overrideFrame = walker[5];
        }
        sprites[walker[2]].drawFrame(g, walker[3], walker[1], x, y, flags, 0, 0);
        if (walker[5] != 0) {
            sprites[walker[2]].overrideFrame = 0;
        }
    }

    GameCanvas() {
    }

    /**
     * Called by the platform when the canvas leaves the screen: remembers a sound for replay,
     * stops audio, and opens the pause menu if the game was in play.
     */
    protected final void hideNotify() {
        if (paused) {
            return;
        }
        // Only library sounds, ids 0 to 3, are remembered; isSoundPlaying also closes a player
        // that has already finished.
        if (isSoundPlaying() && currentSound < 4) {
            pausedSound = currentSound;
        }
        stopSound();
        if (gameState == 2 && inputLocked) {
            // resumeState takes the state before the switch, which is always 2 here.
            resumeState = gameState;
            changeGameState(5);
        }
        paused = true;
    }

    /**
     * The resume work itself is done by run on its next frame, which checks resumePending.
     */
    protected final void showNotify() {
        if (!paused) {
            return;
        }
        paused = false;
        resumePending = true;
        drawPending = true;
        clearKeys();
        System.gc();
    }
    /*
     * Runs one step of the loading sequence.
     */
    private static void loadStep() {
        // stepBack is set on resume; this call only moves the stage back so the next call repeats
        // it.
        if (stepBack) {
            stepBack = false;
            if (menuCursor > 0) {
                menuCursor--;
            }
            return;
        }
        // menuCursor is the stage number: 0 the system font and first messages, 1 common data and
        // sprites 42 and 45, 2 sprites 43, 44 and 47, 3 the sounds, 4 app properties and the menu
        // screens, 5 the full message tables.
        switch (menuCursor) {
            case 0:
                // The /p library is cached in full, so entries 0 and 1 could be read in any order.
                openLib("/p", true);
                systemFont = new Sprite();
                systemFont.load(loadEntry(0, true), 0);
                systemFont.init();
                buildStringIndex(loadEntry(1, true));
                messages = getStrings(0, 3);
                clearStrings();
                closeLib();
                firstLoad = false;
                break;
            case 1:
                // /comm is opened without a cache just for entry 0. Sprites 42 and 45 both sit in
                // the last bank, which opens once because openSpriteBank is -1, and their entries
                // 0 and 3 are read in rising order.
                openLib("/comm", false);
                Sprite.commonData = loadEntry(0, true);
                closeLib();
                openSpriteBank = -1;
                loadSprite(42);
                font = sprites[42];
                loadSprite(45);
                closeLib();
                System.gc();
                break;
            case 2:
                openSpriteBank = -1;
                // Sprites 43, 44 and 47 are entries 1, 2 and 5 of the last bank, again read in
                // rising order.
                loadCommonSprites();
                closeLib();
                System.gc();
                menuFont = sprites[45];
                break;
            case 3:
                soundClips = new byte[6][];
                openLib("/sound", false);
                soundPriorities = loadEntry(0, false);
                timers = new long[10];
                for (int i = 0; i < 10; i++) {
                    timers[i] = 0L;
                }
                // Entries 5 to 10 fill soundClips[0] to soundClips[5]. The library is opened without
                // caching, so entry 0 has to be read before them.
                for (int i = 0; i < 6; i++) {
                    soundClips[i] = loadEntry(i + 4 + 1, false);
                }
                closeLib();
                break;
            case 4:
                {
                    // set up the in-game promotion data
                    Igp.midlet = midlet;
                    String[] categoryCodes = {"ASCR", "LNUR", "RF08"};
                    Igp.categoryCount = 0;
                    Igp.categoryList = new int[8];
                    Igp.categoryUrls = new String[8];
                    String[][] listCodes = {{"POPC", "CSIM", "MIDP", "RFMG", "WN"}, {"GANG", "MAM2", "MDPL", "BBRK", "BS"}};
                    Igp.listGameCodes = new String[2][];
                    Igp.listValues = new int[2][];
                    Igp.listStates = new int[2][];
                    Igp.listSizes = new int[2];
                    try {
                        // A missing property is null, so trim throws; the empty catch then leaves
                        // the template unset and hasUrlTemplate false.
                        Igp.gameUrlTemplate = Igp.midlet.getAppProperty("URL-TEMPLATE-GAME").trim();
                        Igp.hasUrlTemplate = true;
                    } catch (Exception e) {
                    }
                    Igp.version = "";
                    try {
                        Igp.version = Igp.midlet.getAppProperty("IGP-VERSION").trim();
                    } catch (Exception e) {
                    }
                    for (int i = 0; i < 3; i++) {
                        Igp.addCategory(i, categoryCodes[i], 2, "IGP-PROMOS", Igp.gameUrlTemplate);
                    }
                    try {
                        String operatorUrl;
                        if (Igp.isValid(operatorUrl = Igp.midlet.getAppProperty("URL-OPERATOR"), 7)) {
                            Igp.operatorUrl = operatorUrl;
                        }
                        String ptText;
                        if ((ptText = Igp.midlet.getAppProperty("URL-PT")) != null) {
                            Igp.ptText = "";
                            int length = ptText.length();
                            for (int i = 0; i < length; i++) {
                                char c = ptText.charAt(i);
                                // turn an escaped "\n" into a line break
                                if (i < length - 1 && c == '\\'
                                        && (ptText.charAt(i + 1) == 'n' || ptText.charAt(i + 1) == 'N')) {
                                    Igp.ptText = new StringBuffer().append(Igp.ptText).append('\n').toString();
                                    i++;
                                } else {
                                    Igp.ptText = new StringBuffer().append(Igp.ptText).append(c).toString();
                                }
                            }
                            // The text is upper-cased and then dropped unless Igp.isValid accepts
                            // it.
                            if (!Igp.isValid(Igp.ptText = Igp.ptText.toUpperCase(), 7)) {
                                Igp.ptText = null;
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (Igp.isValid(Igp.operatorUrl, 7)) {
                        Igp.addCategory(3, "PROMO", 7, "IGP-CATEGORIES",
                                new StringBuffer().append(Igp.operatorUrl).append("&ctg=XXXX").toString());
                    }
                    Igp.addCategory(4, "DEMOPG", 7, "IGP-DEMOS", Igp.gameUrlTemplate);
                    Igp.addGameList(0, listCodes[0], 5, 5, 10, "IGP-WN");
                    Igp.addGameList(1, listCodes[1], 6, 5, 15, "IGP-BS");
                    if (!Igp.hasUrlTemplate || Igp.isValid(Igp.findCategory(Igp.midlet.getAppProperty("IGP-CATEGORIES"), "OP", Igp.operatorUrl), 7)) {
                        Igp.categoryUrls[7] = Igp.operatorUrl;
                        if (Igp.isValid(Igp.operatorUrl, 7)) {
                            Igp.categoryList[Igp.categoryCount++] = 7;
                        }
                    }
                    Igp.extraItems = Igp.categoryCount > 0;
                    Igp.entryCount = 13;
                    try {
                        // The IGE link counts only when it is valid and its first seven
                        // characters, upper-cased, equal the http scheme prefix; any exception
                        // leaves it off.
                        if (igeEnabled = Igp.isValid(midlet.getAppProperty("URL-IGE").trim(), 7)) {
                            if (midlet.getAppProperty("URL-IGE").trim().substring(0, 7).toUpperCase()
                                    .compareTo("HTTP://") == 0) {
                                igeEnabled = true;
                            } else {
                                igeEnabled = false;
                            }
                        }
                    } catch (Exception e) {
                        igeEnabled = false;
                    }
                    // Mode -1 builds every menu sprite in this one call, so the menus are ready
                    // when the loader ends.
                    loadMenuStep(-1);
                    break;
                }
            case 5:
                // Tables 1 and 2 of /comm hold the messages and help lines. State 13 follows, and
                // changeGameState sets menuCursor to 0, which ends the loader's own counting.
                loadStrings(1);
                messages = getStrings(0, 125);
                loadStrings(2);
                helpLines = getStrings(0, 81);
                clearStrings();
                closeLib();
                changeGameState(13);
                break;
            default:
                break;
        }
        // Only stages 1 to 4 increment menuCursor here, and each first waits until 3000 ms after
        // frameTime. Stages 0 and 5 do not increment it in this method.
        if (menuCursor > 0 && menuCursor < 5) {
            while (frameTime + 3000L > System.currentTimeMillis()) {
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {
                }
            }
            menuCursor++;
        }
    }

    public static boolean isPressed(int k) {
        // A key counts only when its bit is set in both keysPressed and keyState. k = -1 has every
        // bit set, so isPressed(-1) is true for any such key.
        return (keysPressed & keyState & k) != 0;
    }

    /**
     * Like isPressed, but for keys still held down.
     */
    public static boolean isHeld(int k) {
        return (keysHeld & keyState & k) != 0;
    }

    /**
     * True for a key pressed this frame or still held.
     */
    public static boolean isKeyActive(int k) {
        return (isPressed(k) || isHeld(k));
    }

    /**
     * Clears this frame's keys only; bits gathered in newPresses since the frame began still
     * arrive next frame.
     */
    public static void clearKeys() {
        keysPressed = 0;
        keysHeld = 0;
    }

    protected final void keyPressed(int key) {
        // Input is ignored while inputBlockFrames is positive.
        if (inputBlockFrames > 0) {
            return;
        }
        int mask = keyToMask(key);
        newPresses |= mask;
        // Pressing the same key again within 300 ms of the last press raises the count in keyPressCount.
        // Any other key, or a later press, restarts the count at 1. lastKeyTime holds the last
        // press time in milliseconds.
        if (lastKey == mask && System.currentTimeMillis() <= lastKeyTime + 300L) {
            keyPressCount++;
        } else {
            keyPressCount = 1;
            lastKey = mask;
        }
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Repeat events are ignored; a held key stays in keysHeld until it is released.
     */
    protected final void keyRepeated(int key) {
    }

    protected final void keyReleased(int key) {
        if (inputBlockFrames > 0) {
            return;
        }
        int mask = keyToMask(key);
        // Release bits collect in newReleases, the same way press bits collect in newPresses.
        newReleases |= mask;
    }

    /**
     * Maps a key code to one bit: digits 0 to 9 (codes 48 to 57) to bits 0 to 9, the star and
     * pound codes to bits 18 and 19, and several negative codes to bits 10 to 16. Unmapped codes
     * give 0 and never count as pressed. Menus test unions of these bits, such as 2304 for digit 8
     * together with code -60.
     */
    private static int keyToMask(int key) {
        if (key >= 48 && key <= 57) {
            return 1 << key - 48;
        }
        if (key == 35) {
            return 524288;
        }
        if (key == 42) {
            return 262144;
        }
        if (key == -26) {
            return 16384;
        }
        switch (key) {
            case -62:
                return 8192;
            case -61:
                return 4096;
            case -60:
                return 2048;
            case -59:
                return 1024;
            default:
                if (key == -1) {
                    return 32768;
                }
                if (key == -4) {
                    return 65536;
                }
                return 0;
        }
    }

    /**
     * Reads a packed library's header: a 16-bit little-endian count, then that many 32-bit
     * little-endian offsets, then the data. With loadAll every entry is read into memory and the
     * stream closed; otherwise the stream stays open for forward-only reads by loadEntry. Any
     * library already open is closed first, so only one is open at a time.
     */
    private static void openLib(String path, boolean loadAll) {
        closeLib();
        libPath = path;
        try {
            libStream = libPath.getClass().getResourceAsStream(path);
            entryCount = libStream.read() & 0xff;
            entryCount += (libStream.read() & 0xff) << 8;
            entryOffsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = libStream.read() & 0xff;
                entryOffsets[i] += (libStream.read() & 0xff) << 8;
                entryOffsets[i] += (libStream.read() & 0xff) << 16;
                entryOffsets[i] += (libStream.read() & 0xff) << 24;
            }
            if (loadAll) {
                cachedEntries = new byte[entryCount][];
                // Entries are read back to back, so their data must follow the header in offset
                // order; an empty entry stays null.
                for (int i = 0; i < entryCount - 1; i++) {
                    int size;
                    if ((size = entryOffsets[i + 1] - entryOffsets[i]) > 0) {
                        cachedEntries[i] = new byte[size];
                        new DataInputStream(libStream).readFully(cachedEntries[i]);
                    }
                }
                libStream.close();
                libStream = null;
            } else {
                nextEntry = 0;
            }
        } catch (Exception exception) {
            // The failure is only logged; a header that could not be read leaves entryCount at 0,
            // so later loadEntry calls return null.
            ErrorLog.log(exception, "Lib_Open(" + path + ")");
        }
    }

    /**
     * Can be called with no library open; it also drops the offsets and cache and asks for garbage
     * collection.
     */
    private static void closeLib() {
        if (libStream != null) {
            try {
                libStream.close();
                libStream = null;
            } catch (Exception exception) {
                ErrorLog.log(exception, "Lib_Close()");
            }
        }
        libPath = null;
        entryOffsets = null;
        cachedEntries = null;
        entryCount = 0;
        System.gc();
    }

    /**
     * Entry i spans offsets entryOffsets[i] to entryOffsets[i + 1], so entryCount offsets hold
     * entryCount - 1 entries. Out-of-range and zero-length entries return null. Without a cache
     * the stream only moves forward: nextEntry is the next unread entry, and an index below it returns
     * null. With offsets {0, 10, 25, 40}, loadEntry(2) from nextEntry 0 skips 25 bytes, reads 15 and
     * sets nextEntry to 3.
     */
    private static byte[] loadEntry(int index, boolean info) {
        byte data[] = null;
        if (index < 0 || index >= entryCount - 1) {
            return null;
        }
        int size;
        if ((size = entryOffsets[index + 1] - entryOffsets[index]) == 0) {
            return null;
        }

        // info appears only in the error log text; a cache, when present, is used whatever info
        // says.
        if (cachedEntries == null) {
            try {
                if (index >= nextEntry) {
                    int skip = entryOffsets[index] - entryOffsets[nextEntry];
                    while (skip > 0) {
                        libStream.read();
                        skip--;
                    }
                    data = new byte[size];
                    new DataInputStream(libStream).readFully(data);
                    nextEntry = index + 1;
                }
            } catch (Exception exception) {
                ErrorLog.log(exception, "Lib[" + libPath + "]->GetData(" + index + ", " + info + ")");
            }
        } else {
            data = cachedEntries[index];
        }
        return data;
    }


    /**
     * Little-endian signed 16-bit read: bytes {0x34, 0x12} give 4660 and {0xFF, 0xFF} give -1.
     */
    static short readShort(byte data[], int offset) {
        return (short) ((short) (0xff & data[offset++]) | (short) (0xff & data[offset]) << 8);
    }

    /**
     * Little-endian 32-bit read of four bytes from offset.
     */
    static int readInt(byte data[], int offset) {
        return (0xff & data[offset++]) | (0xff & data[offset++]) << 8 | (0xff & data[offset++]) << 16 | (0xff & data[offset]) << 24;
    }

    static int abs(int i) {
        if (i > 0) {
            return i;
        } else {
            return 0 - i;
        }
    }

    private static void drawSpriteAt(int index, Graphics g, int anim, int x, int y, int flags) {
        drawSprite(sprites[index], g, anim, x, y, flags);
    }

    /**
     * Missing sprites are skipped. The frame is frameCounter modulo the animation's frame count,
     * so every caller's animation advances with the global counter.
     */
    private static void drawSprite(Sprite sprite, Graphics g, int anim, int x, int y, int flags) {
        if (sprite == null) {
            return;
        }
        sprite.drawFrame(g, anim, frameCounter % sprite.getFrameCount(anim), x, y, flags, 0, 0);
    }

    /**
     * Screen of state 28: two heading messages, the two items with the selected one marked, and
     * message 9 at the bottom right.
     */
    private static void drawDownloadPrompt() {

        clearScreen();

        font.palette = 0;
        font.drawString(graphics, messages[115], 65, 15, Graphics.TOP | Graphics.HCENTER);
        font.drawString(graphics, messages[116], 65, 40, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < downloadPromptItems.length; i++) {
            font.palette = 0;

            if (i == menuCursor) {
                font.palette = 1; //Draw Button Highlighted
                // The highlighted row uses sprite 43 when it is loaded, and cursorWalker
                // otherwise.
                if (sprites[43] != null) {
                    drawSprite(sprites[43], graphics, 0, 30, 95 + i * 10, 20);
                } else {
                    drawWalker(cursorWalker, graphics, 20, 95 + i * 10, 20);
                }
            }

            font.drawString(graphics, messages[downloadPromptItems[i]], 30, 95 + i * 10, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        font.palette = 0;
        font.drawString(graphics, messages[9], 128, SCREEN_HEIGHT, Graphics.RIGHT | Graphics.BOTTOM);

    }

    /**
     * Starts typing a dialog text wrapped to 114 pixels and clears the boss notice layout;
     * beginPlay sets that layout again after calling this.
     */
    private static void startText(String text) {
        typingPause = 0;
        typedLength = 0;
        textTop = 0;
        textExtraLines = 0;
        bossNotice = false;
        currentText = font.wrapText(text, 110 + 4);
    }

    /**
     * The first press while text is still typing shows all of it. A press once it is complete
     * discards the text and, unless bossNotice is set, sets game mode 4. Returns true only when a
     * press was consumed, and false when no text is active.
     */
    private static boolean advanceText() {
        if (currentText != null) {
            if (typedLength < currentText.length()) {
                if (isPressed(-1)) {
                    typedLength = currentText.length();
                    clearKeys();
                    return true;
                }
            } else if (isPressed(-1)) {
                currentText = null;
                if (!bossNotice) {
                    Actor.hero.setMode(4);
                }
                clearKeys();
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the dialog band in the top 30 pixels and reveals more text on each call, so the typing
     * speed follows the paint rate.
     */
    private static void drawText() {
        promptShown = false;
        graphics.setColor(0);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT - 100);
        graphics.fillRect(0, 0, SCREEN_WIDTH, 30);

        String caretText = "";
        // typingPause is a pause countdown in frames. During a pause no character is revealed, and the
        // caret shows only on even counts.
        if (typingPause > 0) {
            typingPause--;
            if (typingPause % 2 == 0) {
                caretText = Sprite.caret;
            }
        } else if (typedLength < currentText.length()) {
            caretText = Sprite.caret;
            // Normally two characters appear per call. A question mark, colon, exclamation mark or
            // full stop pauses typing for 8 frames and a comma for 4, and the last character
            // starts a 20-frame pause unless it is one of those, whose pause replaces it. Only the
            // first character of each call is checked, so punctuation revealed as the second one
            // does not pause.
            char c = currentText.charAt(typedLength);
            typedLength++;
            if (typedLength >= currentText.length()) {
                typingPause = 20;
            }
            if ('?' == c) {
                typingPause = 8;
            } else if (':' == c) {
                typingPause = 8;
            } else if ('!' == c) {
                typingPause = 8;
            } else if ('.' == c) {
                typingPause = 8;
            } else if (',' == c) {
                typingPause = 4;
            } else if (typedLength < currentText.length()) {
                typedLength++;
            }
        } else {
            if (!bossNotice) {
                promptShown = true;
                // The prompt shows on 5 of every 10 frames. promptTwoLines records whether the prompt
                // spans two lines, so the text above it is drawn with 1 line instead of 2.
                if (frameCounter % 10 < 5) {
                    caretText = Sprite.caret;
                    font.palette = 0;
                    font.drawString(graphics, messages[100], 65, 30, Graphics.BOTTOM | Graphics.HCENTER);
                    promptTwoLines = false;

                    if (-1 != messages[100].indexOf("\n")) {
                        promptTwoLines = true;
                    }
                }
            }
        }

        if (bossNotice && frameCounter % 10 < 5) {
            caretText = Sprite.caret;
            font.palette = 0;
            graphics.setClip(0, 90, SCREEN_WIDTH, 30);
            font.drawString(graphics, messages[100], 65, 115, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // The revealed part plus the caret is drawn; drawLines limits how many lines show.
        String shownText = (new StringBuffer()).append(currentText.substring(0, typedLength)).append(caretText).toString();

        font.palette = 0;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        try {
            if (bossNotice) {
                font.drawLines(graphics, shownText, 65, 5 + textTop, Graphics.TOP | Graphics.HCENTER, 3 + textExtraLines);
            } else if (promptShown) {
                if (promptTwoLines) {
                    font.drawLines(graphics, shownText, 65, 5, Graphics.TOP | Graphics.HCENTER, 1);
                } else {
                    font.drawLines(graphics, shownText, 65, 5, Graphics.TOP | Graphics.HCENTER, 2);
                }
            } else {
                font.drawLines(graphics, shownText, 65, 5, Graphics.TOP | Graphics.HCENTER, 3);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Opens /comm, loads one string table without a cache, indexes it and closes the library;
     * callers then read it with getStrings and drop it with clearStrings.
     */
    private static void loadStrings(int index) {
        recordCount = 0;
        stringOffsets = null;
        stringPack = null;
        openLib("/comm", false);
        // When the entry is missing, stringPack stays null, so getString returns empty strings until
        // the next load.
        if ((stringPack = loadEntry(index, true)) == null) {
            closeLib();
            return;
        } else {
            buildStringIndex(null);
            closeLib();
            return;
        }
    }

    /**
     * stringPack is a run of records, each a little-endian 16-bit length followed by that many UTF-8
     * bytes. recordCount is only incremented here, so callers reset it to 0 first. stringOffsets[n]
     * is where record n's text starts, and stringPack.length + 2 marks the end after the last record.
     * For bytes {3, 0, 'a', 'b', 'c', 0, 0} there are two records, and stringOffsets becomes {2, 7,
     * 9, 7}.
     */
    private static void buildStringIndex(byte stringData[]) {
        if (stringData != null) {
            stringPack = stringData;
        }
        int i = 0;
        do {
            if (i >= stringPack.length) {
                break;
            }
            i += readShort(stringPack, i);
            i += 2;
            recordCount++;
        } while (true);
        if (stringOffsets != null) {
            stringOffsets = null;
        }
        int j = 0;
        stringOffsets = new short[recordCount + 2];
        for (i = 0; i < stringPack.length; i = (short) (i + readShort(stringPack, i) + 2)) {
            stringOffsets[j++] = (short) (i + 2);
        }

        stringOffsets[j] = (short) (stringPack.length + 2);
        stringOffsets[recordCount + 1] = (short) stringPack.length;
    }

    /**
     * Record i runs from its offset to the next record's offset less that record's 2-byte length
     * field; empty records and decoding failures give an empty string.
     */
    private static String getString(int i) {
        if (stringPack == null) {
            return "";
        }
        if (i < 0 || i >= stringOffsets.length) {
            return "";
        }

        int start = stringOffsets[i] & 0xffff;
        int byteCount = (stringOffsets[i + 1] & 0xffff) - start;
        if ((byteCount -= 2) == 0) {
            return "";
        }
        try {
            return new String(stringPack, start, byteCount, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns last + 1 strings, records 0 through last.
     */
    private static String[] getStrings(int first, int last) {
        String strings[] = new String[last + 1];
        for (int i = 0; i <= last; i++) {
            strings[i] = getString(i);
        }

        return strings;
    }

    /**
     * Drops the string table and resets the record count that buildStringIndex adds to.
     */
    private static void clearStrings() {
        recordCount = 0;
        stringPack = null;
        stringOffsets = null;
    }

    /**
     * There are three slots, and taskAge works as an age. Every call lowers all three, and a
     * newly started task gets 3, so the lowest value belongs to the oldest task.
     */
    static void scheduleTask(int taskId, int taskParam) {

        drawPending = true;

        int j;
        for (j = 0; j < 3; j++) {
            taskAge[j]--;
        }

        for (j = 0; j < 3; j++) {
            if (taskActors[j] == null) {
                startTask(taskId, j);
                taskAge[j] = 3;
                return;
            }
        }

        // no free slot: flush the oldest task and reuse its slot
        int oldest = 0;
        // Ties keep the lower slot, since only a strictly smaller age replaces the choice.
        j = 1;
        for (; j < 3; j++) {
            if (taskAge[oldest] > taskAge[j]) {
                oldest = j;
            }
        }

        // The old task runs to its end at once before its slot is reused, so the effects of its
        // remaining script still happen.
        flushTask(oldest);

        String s = (new StringBuffer()).append("Caution, Flush task: ").append(oldest).append(", Start New Task: ").append(taskId).toString();

        startTask(taskId, oldest);
        taskAge[oldest] = 3;
    }

    /**
     * taskScripts holds task records from offset 1, each a little-endian 16-bit length and then its
     * bytes, and the loop walks past taskId records. Afterwards taskStart and taskPos hold the
     * first data byte and taskEnd holds the end offset. For taskScripts {x, 4, 0, a, b, c, d, 2, 0,
     * e, f} and task 1, the data runs from 9 to 11.
     */
    private static void startTask(int taskId, int slot) {
        drawPending = true;

        String s = "StartTask(" + taskId + ")";

        taskIds[slot] = taskId;
        tasksActive = true;
        animY[slot] = 19;
        // A negative id leaves taskActors[slot] null, so the slot still counts as free.
        if (taskId < 0) {
            taskRecord[slot] = -1;
            return;
        }
        taskRecord[slot] = 0;
        taskStart[slot] = 1;
        taskEnd[slot] = readShort(taskScripts, taskStart[slot]);

        // Each pass skips one record, its 2-byte length and its data. A read past the script's end
        // is caught and printed, and the loop continues.
        while (taskRecord[slot] < taskId) {
            taskRecord[slot]++;
            taskStart[slot] += 2 + taskEnd[slot];
            try {
                taskEnd[slot] = readShort(taskScripts, taskStart[slot]);
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("Exception e:").append(exception.getMessage()).toString());
            }
        }
        taskStart[slot] += 2;
        s = "TaskLength: " + taskEnd[slot] + " bytes";

        taskEnd[slot] += taskStart[slot];
        taskPos[slot] = taskStart[slot];
        taskOpCount[slot] = 0;
        taskWait[slot] = 0;
        // Allocating the actor array marks the slot as busy; runTask then executes the task's
        // first instructions straight away.
        taskActors[slot] = new Actor[100];
        taskAnimOffsets[slot] = new int[32];
        runTask(false, slot);
    }


    /**
     * Runs every live task to its end without waiting.
     */
    private static void flushAllTasks() {
        drawPending = true;
        for (int i = 0; i < taskActors.length; i++) {
            if (taskActors[i] != null) {
                flushTask(i);
            }
        }

    }

    private static void flushTask(int slot) {
        drawPending = true;
        // Runs the task at least once, then repeats while its read position is before the end and
        // taskOpCount is non-zero.
        do {
            runTask(true, slot);
        } while (taskPos[slot] < taskEnd[slot] && taskOpCount[slot] != 0);
    }

    /**
     * Id 255 stops every slot except skipSlot, empty slots included. Any other id stops only the
     * first slot whose taskIds matches. stopTask does not reset taskIds, so an emptied slot keeps its
     * last id.
     */
    static void stopTasks(int taskId, int skipSlot) {
        if (taskId == 255) {
            for (int j = 0; j < 3; j++) {
                if (j == skipSlot) {
                    continue;
                }
                stopTask(j);

            }

        } else {
            for (int k = 0; k < 3; k++) {
                if (taskIds[k] == taskId) {
                    stopTask(k);
                    return;
                }
            }

        }
    }

    static void stopAllTasks() {
        for (int i = 0; i < 3; i++) {
            if (taskActors[i] != null) {
                stopTask(i);
            }
        }

    }

    /**
     * Frees the slot's actors and animation bases. In camera mode 0, with a living hero,
     * Actor.flushPending also runs.
     */
    private static void stopTask(int slot) {
        String s = (new StringBuffer()).append("StopTask()").append(slot).toString();
        tasksActive = false;
        // tasksActive stays true only while some other slot still holds a task.
        for (int j = 0; j < 3; j++) {
            if (j != slot && taskActors[j] != null) {
                tasksActive = true;
                break;
            }
        }

        taskActors[slot] = null;
        taskAnimOffsets[slot] = null;
        if (0 == cameraMode && Actor.hero != null && !Actor.hero.isDead()) {
            Actor.flushPending();
        }
    }

    /**
     * Called once per frame while tasksActive is set; an exception in one task is printed and the
     * other slots still run.
     */
    private static void updateTasks() {
        for (int i = 0; i < taskActors.length; i++) {
            if (taskActors[i] != null) {
                try {
                    runTask(false, i);
                } catch (Exception ex) {
                    String s = (new StringBuffer()).append("Error in update Task ").append(i).toString();

                    ex.printStackTrace();
                }
            }
        }
    }
    /**
     * This interprets the byte script of one group, using taskPos as the read offset, taskEnd
     * as the end offset and taskWait as the wait counter. It first updates every live actor in the
     * group, then runs instructions until a wait, a rewind, a task switch or the end.
     */
    private static void runTask(boolean instant, int group) {
        // A task ends on the call after its last instruction and last wait, not on the call that
        // reached the end.
        if (taskPos[group] == taskEnd[group] && taskWait[group] == 0) {
            stopTask(group);
            return;
        }

        // Task actors are updated on every call, instant ones included. Actors with flag
        // 0x20000000 are skipped, and kind 66 actors call the hero's onTouched when their bounds
        // meet the hero's.
        for (int slot = 0; slot < 100; slot++) {
            Actor actor;
            if ((actor = taskActors[group][slot]) != null && (actor.flags & 0x20000000) == 0) {
                actor.updateState();
                actor.updatePosition();
                if (actor.kind == 66) {
                    actor.updateBounds();
                    if (Actor.intersects(actor.bounds, Actor.hero.getBounds())) {
                        Actor.hero.onTouched();
                    }
                }
            }
        }

        while (true) {
            // Each call uses up one unit of a wait, so Wait(3) set on one call lets the next
            // instruction run three calls later. In instant mode any wait ends at once.
            if (taskWait[group] > 0) {
                taskWait[group]--;
                if (instant) {
                    taskWait[group] = 0;
                    return;
                }
                return;
            }

            if (taskPos[group] >= taskEnd[group]) {
                break;
            }
            // This is kept so that opcode 41 can rewind to the start of its own instruction.
            // taskOpCount is decremented there as well, so a retry is not counted twice.
            int opStart = taskPos[group];
            int extra = 0;
            byte opcode;
            try {
                // Reading past the script ends the call after printing the error.
                opcode = taskScripts[taskPos[group]++];
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            taskOpCount[group]++;

            switch (opcode) {
            case 21: {
                int spriteIndex;
                // All three forms of opcode 21 take 8 operand bytes, so the counter ends in the
                // same place whichever form runs: index, kind or unused, tag or help line, x (2), y
                // (2), flags or unused.
                if ((spriteIndex = taskScripts[taskPos[group]++] & 0xff) == 100) {
                    taskPos[group]++;
                    int helpIndex = taskScripts[taskPos[group]++] & 0xff;
                    short posX = readShort(taskScripts, taskPos[group]);
                    taskPos[group] += 2;
                    short posY = readShort(taskScripts, taskPos[group]);
                    taskPos[group] += 2;
                    taskPos[group]++;
                    showMessageAt(helpLines[helpIndex], posX, posY);
                    break;
                }
                if (spriteIndex == 99) {
                    int kind = taskScripts[taskPos[group]++] & 0xff;
                    int tag = taskScripts[taskPos[group]++] & 0xff;
                    short posX = readShort(taskScripts, taskPos[group]);
                    taskPos[group] += 2;
                    short posY = readShort(taskScripts, taskPos[group]);
                    taskPos[group] += 2;
                    int flags = taskScripts[taskPos[group]++] & 0xff;
                    Actor.hero.playAction(flags, kind, tag, posX, posY);
                    break;
                }
                int kind = taskScripts[taskPos[group]++] & 0xff;
                int tag = taskScripts[taskPos[group]++] & 0xff;
                short posX = readShort(taskScripts, taskPos[group]);
                taskPos[group] += 2;
                short posY = readShort(taskScripts, taskPos[group]);
                taskPos[group] += 2;
                int flags = taskScripts[taskPos[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].New(").append(kind).append(", ").append(tag).append(", ")
                        .append(posX).append(", ").append(posY).append(", ").append(flags).append(");").toString();
                // Script coordinates are pixels and become 8.8 here. Script kind 1 makes the actor
                // kind 66, which touches the hero, and any other value makes it kind 55.
                taskActors[group][spriteIndex] = new Actor(tag, posX << 8, posY << 8, flags);
                if (kind == 1) {
                    taskActors[group][spriteIndex].kind = 66;
                    break;
                }
                taskActors[group][spriteIndex].kind = 55;
                break;
            }
            case 22: {
                int spriteIndex = taskScripts[taskPos[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].Delete();").toString();
                taskActors[group][spriteIndex] = null;
                break;
            }
            case 23: {
                int spriteIndex = taskScripts[taskPos[group]++] & 0xff;
                int flagValue = readInt(taskScripts, taskPos[group]);
                taskPos[group] += 4;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].AddFlags(0x").append(Integer.toHexString(flagValue))
                        .append(");").toString();
                taskActors[group][spriteIndex].flags |= flagValue;
                break;
            }
            case 24: {
                int spriteIndex = taskScripts[taskPos[group]++] & 0xff;
                int flagValue = readInt(taskScripts, taskPos[group]);
                taskPos[group] += 4;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].RemoveFlags(0x").append(Integer.toHexString(flagValue))
                        .append(");").toString();
                taskActors[group][spriteIndex].flags &= ~flagValue;
                break;
            }
            case 26: {
                int spriteIndex = taskScripts[taskPos[group]++] & 0xff;
                int animNo = taskScripts[taskPos[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].SetAnim(").append(animNo).append(");").toString();
                taskActors[group][spriteIndex].setAnimation(animNo);
                break;
            }
            case 27: {
                int spriteIndex = taskScripts[taskPos[group]++] & 0xff;
                int animNo = taskScripts[taskPos[group]++] & 0xff;
                int offsetIndex = taskScripts[taskPos[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].SetAnimEx(").append(animNo).append(", ").append(offsetIndex)
                        .append(");").toString();
                // The animation is the script's number plus the base stored for offsetIndex by
                // opcode 46.
                taskActors[group][spriteIndex].setAnimation(animNo + taskAnimOffsets[group][offsetIndex]);
                break;
            }
            case 29: {
                int spriteIndex = taskScripts[taskPos[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].ApplyAnimOff();").toString();
                break;
            }
            case 41: {
                int spriteIndex = taskScripts[taskPos[group]++] & 0xff;
                new StringBuffer().append("WaitEndAnim(").append(spriteIndex).append(");").toString();
                if (instant || taskActors[group][spriteIndex].isAnimationDone()) {
                    break;
                }
                // not finished yet: rewind to this instruction and retry next tick
                taskPos[group] = opStart;
                taskOpCount[group]--;
                return;
            }
            case 11: {
                short posX = readShort(taskScripts, taskPos[group]);
                taskPos[group] += 2;
                short posY = readShort(taskScripts, taskPos[group]);
                taskPos[group] += 2;
                int speed = taskScripts[taskPos[group]++] & 0xff;
                new StringBuffer().append("Camera.MoveTo(").append(posX).append(", ").append(posY).append(", ").append(speed).append(");")
                        .toString();
                // Opcode 11 moves the scripted camera: the goal is stored in 8.8 and camX starts
                // from the current view. Speed 0 jumps there at once; any other speed is the
                // number of frames camera mode 1 glides over.
                cameraGoalX = posX << 8;
                cameraGoalY = posY << 8;
                camX = cameraPos[0] << 8;
                camY = cameraPos[1] << 8;
                if (speed == 0) {
                    camX = cameraGoalX;
                    camY = cameraGoalY;
                }
                cameraGlideSteps = speed;
                if (speed == 0) {
                    setCameraPos(camX >> 8, camY >> 8);
                }
                break;
            }
            case 30: {
                int spriteIndex = taskScripts[taskPos[group]++] & 0xff;
                short posX = readShort(taskScripts, taskPos[group]);
                taskPos[group] += 2;
                short posY = readShort(taskScripts, taskPos[group]);
                taskPos[group] += 2;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].SetPos(").append(posX).append(", ").append(posY)
                        .append(");").toString();
                // Pixel coordinates from the script become 8.8 positions.
                taskActors[group][spriteIndex].position[0] = posX << 8;
                taskActors[group][spriteIndex].position[1] = posY << 8;
                break;
            }
            case 31: {
                int spriteIndex = taskScripts[taskPos[group]++] & 0xff;
                short velX = readShort(taskScripts, taskPos[group]);
                taskPos[group] += 2;
                short velY = readShort(taskScripts, taskPos[group]);
                taskPos[group] += 2;
                // Script velocities are shifted into 8.8 the same way.
                taskActors[group][spriteIndex].velocity[0] = velX << 8;
                taskActors[group][spriteIndex].velocity[1] = velY << 8;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].SetSpeed(").append(velX).append(", ").append(velY)
                        .append(");").toString();
                break;
            }
            case 33: {
                int spriteIndex = taskScripts[taskPos[group]++] & 0xff;
                int paletteNo = taskScripts[taskPos[group]++] & 0xff;
                new StringBuffer().append("Sprite[").append(spriteIndex).append("].SetPalette(").append(paletteNo).append(");").toString();
                taskActors[group][spriteIndex].palette = paletteNo;
                break;
            }
            case 42: {
                int waitTicks = taskScripts[taskPos[group]++] & 0xff;
                new StringBuffer().append("Wait(").append(waitTicks).append(");").toString();
                taskWait[group] = waitTicks;
                break;
            }
            case 43: {
                int eventId = taskScripts[taskPos[group]++] & 0xff;
                int eventArg = taskScripts[taskPos[group]++] & 0xff;
                new StringBuffer().append("Event(").append(eventId).append(", ").append(eventArg).append(");").toString();
                triggerEvent(eventId, eventArg, group, instant);
                break;
            }
            case 46: {
                int offsetIndex = taskScripts[taskPos[group]++] & 0xff;
                int baseValue = taskScripts[taskPos[group]++] & 0xff;
                new StringBuffer().append("SetAnimBase(").append(offsetIndex).append(", ").append(baseValue).append(");").toString();
                taskAnimOffsets[group][offsetIndex] = baseValue;
                break;
            }
            case 44: {
                // Starts another task and ends this call; this task continues on its next update.
                scheduleTask(taskScripts[taskPos[group]++] & 0xff, 0);
                return;
            }
            // An unknown opcode reads no operands, so the bytes that follow it are taken as
            // instructions.
            default: {
                new StringBuffer().append("ERROR !!! (Instr: ").append(taskOpCount[group]).append(",  OpCodePos: ").append(taskPos[group])
                        .append("/").append(taskEnd[group]).append(")").toString();
                break;
            }
            }
            // Reaching the end returns; the next call stops the task if no wait is pending.
            if (taskPos[group] == taskEnd[group]) {
                return;
            }
        }
    }

    /**
     * Dispatches script event eventId with a one-byte argument. group is the calling slot, used by
     * the events that address task actors, and instant is set during flushes, which only event 35
     * checks. Unknown ids do nothing.
     */
    static void triggerEvent(int eventId, int arg, int group, boolean instant) {
        new StringBuffer().append("TriggerEvent(").append(eventId).append(", ").append(arg).append(")...").toString();
        if (eventId == -1) {
            return;
        }
        // Event 5 starts task arg in a script slot.
        if (eventId == 5) {
            scheduleTask(arg, 0);
            return;
        }
        // Event 1 replaces any kind-37 effect in the hero's clue slot with a new effect numbered
        // 10 + arg, using the alternate sprite while the hero is in state 13.
        if (eventId == 1) {
            Actor hero = Actor.hero;
            int effectId = 10 + arg;
            if (Actor.effectSlots[Hero.clueEffectIndex] != null && Actor.effectSlots[Hero.clueEffectIndex].kind == 37) {
                Actor.effectSlots[Hero.clueEffectIndex] = null;
            }
            if (hero.state == 13) {
                Hero.clueEffectIndex = Actor.spawnEffect(Hero.clueSpriteAlt, 1, hero, effectId, 15);
            }
            else {
                Hero.clueEffectIndex = Actor.spawnEffect(Hero.clueSprite, 1, hero, effectId, 15);
            }
            new StringBuffer().append("EVENT_CLEW_SYSTEM, ").append(arg).toString();
            return;
        }
        // Event 0 changes the hero: 0 sets life 1, 1 sets animation 1, 2 and 3 clear and set flag
        // 0x800000, and 4 restores life 255, clears that flag and state flags 64 and 16384.
        if (eventId == 0) {
            switch (arg) {
            case 0: {
                Actor.hero.setLife(1);
                return;
            }
            case 1: {
                Actor.hero.setAnimation(1);
                return;
            }
            case 2: {
                Actor.hero.flags = (Actor.hero.flags & ~8388608);
                return;
            }
            case 3: {
                Actor.hero.flags |= 0x800000;
                return;
            }
            case 4: {
                Actor.hero.setLife(255);
                Actor.hero.flags = (Actor.hero.flags & ~8388608);
                Actor.hero.resetState();
                Actor.hero.clearStateFlag(64);
                Actor.hero.clearStateFlag(16384);
                return;
            }
            default: {
                new StringBuffer().append("Unknown param in EVENT_HERO").append(arg).toString();
                return;
            }
            }
        }
        // Event 2 switches the camera between following the hero (0) and the scripted glide (1).
        if (eventId == 2) {
            switch (arg) {
            case 0: {
                setCameraMode(0);
                return;
            }
            case 1: {
                setCameraMode(1);
                return;
            }
            default: {
                new StringBuffer().append("Unknown param in EVENT_CAMERA_MODE").append(arg).toString();
                return;
            }
            }
        }
        // Events 56 and 3 hand arg to Actor.applyStage and Actor.applyScene.
        if (eventId == 56) {
            Actor.applyStage(arg);
            return;
        }
        if (eventId == 3) {
            Actor.applyScene(arg);
            return;
        }
        if (eventId == 4) {
            sceneMode = arg;
            new StringBuffer().append("enable Mode changed.").append(sceneMode).toString();
            return;
        }
        // Scripts number help lines from 1, so arg 1 shows helpLines[0].
        if (eventId == 6) {
            showMessage(helpLines[arg - 1], true);
            return;
        }
        // Any failure, such as an empty actor slot, is ignored.
        if (eventId == 7) {
            try {
                Actor.actors[arg].talk();
            }
            catch (Exception ex) {}
            return;
        }
        // Spawns a type 18 actor at the hero's position whose only parameter is arg.
        if (eventId == 8) {
            int[] heroPos = Actor.hero.position;
            Actor marker;
            (marker = new Actor(18, 1, heroPos[0], heroPos[1], (byte) 0, (byte) 29)).params = new int[1];
            marker.params[0] = arg;
            Actor.addActor(marker);
            return;
        }
        if (eventId == 9) {
            taskActors[group][arg].palette = 1;
            return;
        }
        if (eventId == 10) {
            taskActors[group][arg].palette = 2;
            return;
        }
        // Camera mode 4 follows actor arg; run aims the view so that actor sits 20 pixels in from
        // the right edge and at mid height.
        if (eventId == 11) {
            setCameraMode(4);
            cameraTarget = Actor.actors[arg];
            return;
        }
        // Event 24 with arg 1 starts the results after a two-frame wait, and with arg 0 opens the
        // defeat screen.
        if (eventId == 24) {
            if (arg == 1) {
                selectedTab = 0;
                beginPlay();
            }
            else if (arg == 0) {
                pushState();
            }
            return;
        }
        // Stops task arg, or with 255 every task except the calling one.
        if (eventId == 25) {
            stopTasks(arg, group);
            return;
        }
        if (22 == eventId) {
            Actor.hero.selectItem(arg);
            return;
        }
        // Puts the hero into state 18 with two helper actors at its position on animations arg and
        // arg + 1, and resets the sequence input.
        if (40 == eventId) {
            (Hero.sequenceActors = new Actor[2])[0] = Actor.createAt(Actor.hero.sprite, Actor.hero.position, arg);
            Hero.sequenceActors[0].activate();
            Hero.sequenceActors[1] = Actor.createAt(Actor.hero.sprite, Actor.hero.position, arg + 1);
            Hero.sequenceActors[1].activate();
            Hero.sequenceStep = 0;
            Hero.sequenceInput = -1;
            Actor.hero.setStateFlag(16384);
            Actor.hero.setAnimation(2);
            Actor.hero.state = 18;
            return;
        }
        // In state 18 any arg other than 10 records that input with a timer of 10000, and arg 10
        // clears a running timer. Outside state 18 the hero plays action arg.
        if (18 == eventId) {
            if (Actor.hero.state == 18) {
                if (arg != 10) {
                    Hero.sequenceInput = arg;
                    Hero.sequenceTimer = 10000;
                }
                else if (Hero.sequenceTimer > 0) {
                    Hero.sequenceTimer = 0;
                    return;
                }
            }
            else {
                Actor.hero.playAction(arg, -1, 120, -1, -1);
            }
            return;
        }
        // Starts a pull toward actor arg only when Actor.relation reports 1 between the hero's
        // position and the actor's.
        if (23 == eventId) {
            if (Actor.actors[arg] != null
                    && Actor.relation(Actor.hero.position, Actor.actors[arg].position) == 1) {
                Hero.pullPath = Actor.createPath();
                Actor.computeDirection(Hero.pullDirection, Actor.hero.position, Actor.actors[arg].position);
                Actor.hero.resetState();
                Actor.hero.state = 11;
            }
            return;
        }
        if (52 == eventId) {
            Actor.hero.facing = (byte) arg;
            Actor.hero.resetState();
            return;
        }
        if (eventId == 26) {
            if (arg == 1) {
                Hero.lockedControls = true;
                return;
            }
            Hero.lockedControls = false;
            return;
        }
        // Events 27, 28 and 29 set the behaviour of a valid actor to 3, 4 and 127.
        if (eventId == 27 || eventId == 28 || eventId == 29) {
            if (Actor.isValidId(arg)) {
                if (eventId == 27) {
                    Actor.actors[arg].behavior = 3;
                    return;
                }
                if (eventId == 28) {
                    Actor.actors[arg].behavior = 4;
                    return;
                }
                Actor.actors[arg].behavior = 127;
            }
            return;
        }
        // Marks the actor with bit 2 of vars[5] and gives it a point 65 and 60 pixels (16640 and
        // 15360 in 8.8) past the camera goal, the middle of the 130 by 120 view; event 31 releases
        // it again.
        if (eventId == 30) {
            Actor victim;
            if ((victim = Actor.actors[arg]) != null) {
                Actor.sendMessage(4, victim);
                victim.vars[5] |= 2;
                victim.vars[2] = cameraGoalX;
                victim.vars[3] = cameraGoalY;
                victim.vars[2] += 16640;
                victim.vars[3] += 15360;
            }
            return;
        }
        if (eventId == 31) {
            Actor controlled;
            if ((controlled = Actor.actors[arg]) != null && hasBits(controlled.vars[5], 2)) {
                Actor.hero.clearStateFlag(536870912);
                setCameraMode(0);
                controlled.vars[5] = 0;
                controlled.state = 10;
            }
            return;
        }
        if (eventId == 32) {
            Actor character;
            (character = Actor.actors[arg]).resetState();
            character.vars[22] = 0;
            return;
        }
        if (eventId == 33) {
            Actor.actors[arg].vars[22] = 1;
            return;
        }
        // Only outside flushes, and only while fewer than two kind-41 effects exist, spawns an
        // actor at a random x between 32.5 and 97.5 pixels into the view and 130 pixels down, the
        // bottom edge, with velocity (0, -816) pointing up.
        if (eventId == 35) {
            if (!instant) {
                if (Actor.countActors(Actor.effectSlots, 41) < 2) {
                    int[] spawnPos;
                    (spawnPos = new int[2])[0] = (cameraPos[0] << 8) + randomInRange(8320, 24960);
                    spawnPos[1] = (cameraPos[1] << 8) + 33280;
                    int[] fallVelocity = new int[2];
                    addScaledVector(816, directions8[0], fallVelocity);
                    Actor drop;
                    (drop = new Actor(15, 1, spawnPos, (byte) 41)).lifeTime = 76800;
                    copyVector2(drop.velocity, fallVelocity);
                    drop.vars[1] = arg;
                    Actor.addActor(drop);
                }
            }
            return;
        }
        // Copies the trap settings from actor arg's params, indexes 0 to 6 being animation,
        // variant, mode, speed, range, delay and count, puts the hero in state 17 and stops it.
        if (eventId == 36) {
            Actor agent = Actor.actors[arg & 255];
            int[] settings = agent.params;
            Actor player = Actor.hero;
            Hero.trapOrigin = cloneVector2(player.position);
            Hero.trapSpeed = settings[3] << 8;
            Hero.trapMode = settings[2];
            Hero.trapCount = settings[6];
            Hero.trapRange = settings[4] << 8;
            Hero.trapDelay = settings[5];
            Hero.trapTimer = 0;
            player.state = 17;
            Hero.trapVariant = settings[1];
            Hero.trapAnim = settings[0];
            Hero.trapPhase = 0;
            player.startAnimation(Hero.trapAnim, false);
            clearVector2(player.velocity);
            return;
        }
        // Launches a kind 43 actor from the point in actor arg's params[0] and [1] toward the hero
        // at speed params[3].
        if (eventId == 37) {
            Actor agent = Actor.actors[arg & 255];
            int[] settings = agent.params;
            int[] pos = makeVector2(settings[0] << 8, settings[1] << 8);
            int baseVel = settings[3] << 8;
            Actor drop;
            Actor.addActor(drop = new Actor(1, 0xa6, pos, (byte) 43));
            int[] delta = differenceVector2(Actor.hero.position, pos);
            int[] dir = new int[2];
            normalizeVector2(delta, dir);
            scaleVector2InPlace(baseVel, dir);
            copyVector2(drop.velocity, dir);
            // vars[1] is the number of ticks needed to cover the distance at baseVel. For example,
            // 100 px (25600) at speed 4 (1024) gives 25. A zero settings[3] makes this divide
            // by zero.
            drop.vars[1] = magnitude2D(delta) / baseVel;
            drop.vars[2] = settings[2];
            return;
        }
        // Digits 2, 4, 6 and 8 also accept the alternate code the menus pair with them, so digit 8
        // gives 2304. inputBlockFrames is cleared so the press cannot be dropped.
        if (eventId == 38) {
            promptKeyIndex = arg;
            promptKeyMask = (1 << promptKeyIndex);
            if (promptKeyMask == 4) {
                promptKeyMask |= 0x400;
            }
            else if (promptKeyMask == 16) {
                promptKeyMask |= 0x1000;
            }
            else if (promptKeyMask == 64) {
                promptKeyMask |= 0x2000;
            }
            else if (promptKeyMask == 256) {
                promptKeyMask |= 0x800;
            }
            inputBlockFrames = 0;
            keyPromptActive = true;
            promptKeyPressed = false;
            (heroC = cloneVector2(Actor.hero.position))[1] = Actor.hero.bounds[1];
            promptMarkerActor = -1;
            return;
        }
        if (eventId == 39) {
            endKeyPrompt(arg);
            return;
        }
        if (eventId == 43) {
            startShake(arg);
            return;
        }
        if (eventId == 41) {
            if (taskActors[group][arg] == null) {
                return;
            }
            taskActors[group][arg].renderFlags = (taskActors[group][arg].renderFlags | 0x1);
            return;
        }
        if (eventId == 42) {
            if (taskActors[group] == null) {
                return;
            }
            if (taskActors[group][arg] == null) {
                return;
            }
            taskActors[group][arg].renderFlags = (taskActors[group][arg].renderFlags & ~0x1);
            return;
        }
        // Both events store arg * 4. updateCamera uses a value only above 8, so arg 3 (12) fixes
        // that axis and arg 0 to 2 release it.
        if (eventId == 45) {
            cameraOverride[0] = (arg << 3) / 2;
            return;
        }
        if (eventId == 46) {
            cameraOverride[1] = (arg << 3) / 2;
            return;
        }
        if (eventId == 47) {
            taskActors[group][arg].setStateFlag(4096);
            return;
        }
        // Sets the hero's countdown to arg * 1000 and shows the ':' text at the hero.
        if (eventId == 48) {
            Actor.hero.countdown = (arg & 255) * 1000;
            showMessage(":", true);
            return;
        }
        if (eventId == 55) {
            return;
        }
        // Events 50 and 51 play sound arg in category 1, the second with its priority.
        if (eventId == 50) {
            playSound(arg, 1, false, 1);
        }
        else if (eventId == 51) {
            playSound(arg, 1, true, 1);
        }
        else if (eventId == 53) {
            // Event 53 adds a screen-fixed actor at the screen centre whose state is arg; event 57
            // marks the ending as triggered.
            Actor compass;
            (compass = new Actor(14, 33, 65, 65, (byte) 0, (byte) 64)).state = arg;
            compass.lifeTime = 2559744;
            compass.screenFixed = true;
            compass.setStateFlag(64);
            Actor.addActor(compass);
        }
        else if (eventId == 57) {
            Hero.endingTriggered = true;
        }
    }
    /**
     * Ends a key prompt and removes its marker. Only if the key was pressed, every script slot is
     * dropped without running the rest of its task and task taskId starts in their place.
     */
    private static void endKeyPrompt(int taskId) {
        keyPromptActive = false;
        if (promptMarkerActor != -1 && Actor.actors[promptMarkerActor] != null) {
            Actor.actors[promptMarkerActor].remove();
        }
        if (promptKeyPressed) {
            new StringBuffer().append("CheckMonitorKey successed, new task ID: ").append(taskId).toString();
            for (int slot = 0; slot < 3; slot++) {
                taskActors[slot] = null;
            }
            scheduleTask(taskId, 0);
        }
    }

    /**
     * Ids from 40 up always pass. Lower ids must be listed in levelSpriteIds for the current level.
     */
    private static boolean isLevelSprite(int id) {
        boolean found = false;
        if (id < 40) {
            for (int i = 0; i < levelSpriteIds[levelIndex].length; i++) {
                if (levelSpriteIds[levelIndex][i] == id) {
                    found = true;
                    break;
                }
            }
        } else {
            found = true;
        }
        return found;
    }

    /**
     * Ids of 56 and above are outside the sprite table and are ignored.
     */
    private static void tryLoadSprite(int id) {
        if (id >= 56) {
            return;
        }
        if (!isLevelSprite(id)) {
            return;
        }
        loadSprite(id);
    }

    /**
     * Loads sprite id from its bank unless already loaded; the caller closes the library
     * afterwards. Sprite 24 gets palette 1, 16 gets palette 2, and 0 gets palette 1, then 2 on a
     * boss level or 0 otherwise, plus 3 when cursorDirection is 2. Every id except 0 is passed to
     * init, apart from 24 on level index 7, which returns first.
     */
    private static void loadSprite(int id) {
        if (sprites == null) {
            sprites = new Sprite[56];
        }
        if (sprites[id] == null) {
            sprites[id] = new Sprite(id);
            int bankIndex = spriteBankStarts.length - 1;
            // Relies on spriteBankStarts rising: it keeps the highest index whose threshold is at
            // or below id. With thresholds {0, 20, 40}, id 25 picks index 1 and loads entry 5 of
            // that bank.
            while (bankIndex > 0 && id < spriteBankStarts[bankIndex]) {
                bankIndex--;
            }
            // openSpriteBank records which library is open, so a bank is reopened only when it
            // changes. Callers set it to -1 to force a reopen after closeLib.
            if (openSpriteBank != bankIndex) {
                openSpriteBank = bankIndex;
                openLib(spriteFiles[bankIndex], false);
            }
            sprites[id].load(loadEntry(id - spriteBankStarts[openSpriteBank], true), 0);
            if (id == 24) {
                sprites[id].buildPalette(1, 0, -1, -1);
                if (levelIndex == 7) {
                    return;
                }
            }
            if (16 == id) {
                sprites[id].buildPalette(2, 0, -1, -1);
            }
            if (id == 0) {
                sprites[id].buildPalette(1, 0, -1, -1);
                if (isBossLevel()) {
                    sprites[id].buildPalette(2, 0, -1, -1);
                } else {
                    sprites[id].buildPalette(0, 0, -1, -1);
                }
                if (cursorDirection == 2) {
                    sprites[id].buildPalette(3, 0, -1, -1);
                    return;
                }
            } else {
                sprites[id].init();
            }
        }
    }

    /**
     * Plays sound id 0 to 9 on the single player when its category is enabled. Requesting the
     * current id restarts the existing player; any other id closes the old player and builds a new
     * one from the clip data.
     */
    static void playSound(int id, int duration, boolean usePriority, int category) {
        // channelEnabled holds the enabled state (setSoundEnabled stores it here), so true lets the
        // sound play.
        if (!channelEnabled[category]) {
            return;
        }
        if (id >= 10 || id < 0) {
            return;
        }
        if (musicPlayer != null) {
            if (currentSound != -1) {
                try {
                    // While a sound is started, a request is dropped whenever soundPriorities[id]
                    // is at least playingPriority. playingPriority is 0 unless the running sound was started
                    // with usePriority set.
                    if (musicPlayer.getState() == Player.STARTED && soundPriorities[id] >= playingPriority) {
                        return;
                    }
                }
                catch (Exception exc) {
                    musicPlayer = null;
                    return;
                }
            }
            if (id == currentSound) {
                try {
                    musicPlayer.start();
                    return;
                } catch (Exception ignored) {
                }
            }
            stopSound();
        }
        currentSound = id;
        if (usePriority) {
            playingPriority = soundPriorities[id];
        } else {
            playingPriority = 0;
        }
        try {
            String mimeType = "audio/midi";
            // Ids 4..9 come from soundClips[id - 4]; ids 0..3 are read from the "/sound" library as
            // entry id + 1.
            if (id >= 4) {
                // The first bytes are matched against the WAV and AMR file signatures; anything
                // else is played as MIDI.
                if (soundClips[id - 4][0] == 82 && 
                    soundClips[id - 4][1] == 73 && soundClips[id - 4][2] == 70 && soundClips[id - 4][3] == 70) {
                    mimeType = "audio/x-wav";
                } else if (soundClips[id - 4][0] == 35 && soundClips[id - 4][1] == 33 && 
                    soundClips[id - 4][2] == 65 && soundClips[id - 4][3] == 77 && soundClips[id - 4][4] == 82) {
                    mimeType = "audio/amr";
                }
                soundStream = new ByteArrayInputStream(soundClips[id - 4]);
                musicPlayer = Manager.createPlayer(soundStream, mimeType);
                musicPlayer.realize();
                musicPlayer.prefetch();
                soundStream.close();
                soundStream = null;
            } else {
                openLib("/sound", false);
                byte[] soundData = loadEntry(id + 1, false);
                if (soundData[0] == 82 && soundData[1] == 73 && 
                    soundData[2] == 70 && soundData[3] == 70) {
                    mimeType = "audio/x-wav";
                } else if (soundData[0] == 35 && soundData[1] == 33 && 
                    soundData[2] == 65 && soundData[3] == 77 && soundData[4] == 82) {
                    mimeType = "audio/amr";
                }
                closeLib();
                soundStream = new ByteArrayInputStream(soundData);
                musicPlayer = Manager.createPlayer(soundStream, mimeType);
                musicPlayer.realize();
                musicPlayer.prefetch();
                soundStream.close();
                soundStream = null;
            }
            // Plays once, then the player stops on its own and isSoundPlaying will close it.
            musicPlayer.setLoopCount(1);
            musicPlayer.start();
            Thread.sleep(5L);
        }
        catch (Exception exc2) {
            // Any failure closes the new player and the sound library and leaves no player, but
            // currentSound keeps the new id.
            if (musicPlayer != null) {
                musicPlayer.close();
            }
            if (id < 4) {
                closeLib();
            }
            soundStream = null;
            musicPlayer = null;
        }
    }

    /**
     * A player that has stopped on its own is closed here and currentSound reset, so a finished
     * sound frees the player on the next check.
     */
    private static boolean isSoundPlaying() {
        if (musicPlayer != null && currentSound != -1) {
            if (musicPlayer.getState() == Player.STARTED) {
                return true;
            }
            stopSound();
            return false;
        }
        return false;
    }

    /**
     * Stops and closes the player if there is one; close errors still drop it.
     */
    public static void stopSound() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception ignored) {
                musicPlayer = null;
            }
        }
        currentSound = -1;
    }

    /**
     * Sets both categories to the same value.
     */
    private static void setSoundEnabled(boolean enabled) {
        for (int i = 0; i < 2; i++) {
            channelEnabled[i] = enabled;
        }
    }

    /**
     * Both arguments are message indexes and -1 skips that side. leftMessage is drawn at the left edge
     * (x 1) and rightMessage at the right (x 128), both against the bottom (y 130).
     */
    private static void drawOptionLabels(int rightMessage, int leftMessage) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (leftMessage != -1) {
            font.palette = 0;
            // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so both labels sit on the
            // bottom edge.
            font.drawString(graphics, messages[leftMessage], 1, SCREEN_HEIGHT, 36);
        }
        if (rightMessage != -1) {
            font.palette = 0;
            font.drawString(graphics, messages[rightMessage], 128, SCREEN_HEIGHT, 40);
        }
    }

    /**
     * Frame 0 of the menu background is drawn only on a full redraw, while frame 1 in palette 1 is
     * drawn every time, then the soft-key strip is cleared. Without the background sprite the
     * whole screen turns black.
     */
    private static void drawBackground() {
        if (menuBackground != null) {
            if (drawPending) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                menuBackground.palette = 0;
                menuBackground.paintFrame(graphics, 0, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 0, 0, 0);
            }
            menuBackground.palette = 1;
            menuBackground.paintFrame(graphics, 1, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 0, 0, 0);
            graphics.setColor(0); 
            graphics.fillRect(0, SCREEN_HEIGHT - MENU_HEIGHT, SCREEN_WIDTH, MENU_HEIGHT);
        } else {
            graphics.setColor(0); 
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    /**
     * Each of these loads one menu sprite, 44, 45 with extra palettes, or 47, from a freshly
     * opened bank and closes it again.
     */
    private static void loadScreenA() {
        openSpriteBank = -1;
        if (sprites[44] == null) {
            loadSprite(44);
        }
        closeLib();
        System.gc();
    }

    private static void loadScreenB() {
        openSpriteBank = -1;
        if (sprites[45] == null) {
            loadSprite(45);
        }
        if (menuFont == null) {
            menuFont = sprites[45];
        }
        // Sprite 45 gets palettes 1 to 3 and the font sprite 42 gets 3, 4 and 5; drawing code
        // picks them through palette.
        sprites[45].buildPalette(1, 0, -1, -1);
        sprites[45].buildPalette(2, 0, -1, -1);
        sprites[45].buildPalette(3, 0, -1, -1);
        sprites[42].buildPalette(3, 0, -1, -1);
        sprites[42].buildPalette(5, 0, -1, -1);
        sprites[42].buildPalette(4, 0, -1, -1);
        closeLib();
        System.gc();
    }

    private static void loadScreenC() {
        openSpriteBank = -1;
        if (sprites[47] == null) {
            loadSprite(47);
        }
        closeLib();
        System.gc();
    }

    private static void drawMainMenu() {
        drawBackground();
        // Item 0 is offered only when unlockedStages is at least 2.
        int topItem = unlockedStages >= 2 ? 0 : 1; 
        int menuStart;
        if (menuCursor <= topItem + 1) {
            menuStart = topItem;
        } else if (menuCursor > 5) {
            menuStart = 5;
        } else {
            menuStart = menuCursor - 1;
        }
        int j = 0;
        if (Config.extraItems && menuStart <= 2) {
            // The width of item 2's text is measured once. marqueeOverflow is how far it overflows the
            // space left by marqueeRight and marqueeLeft.
            if (marqueeWidth <= 0) {
                marqueeRight = 25;
                marqueeWidth = menuFont.textWidth(messages[mainMenuItems[2]]);
                marqueeOverflow = marqueeWidth - (SCREEN_WIDTH - marqueeRight - marqueeLeft);
                marqueeOffset = marqueeOverflow;
            }
            // marqueeOffset swings between -marqueeOverflow and marqueeOverflow in steps of 2. Text 100 px wide
            // with 90 px free swings from 10 to -10 and back.
            if (marqueeOverflow > 0) {
                if (marqueeOffset <= -marqueeOverflow) {
                    marqueeStep = 2;
                } else if (marqueeOffset >= marqueeOverflow) {
                    marqueeStep = -2;
                }
                marqueeOffset += marqueeStep;
            }
        }
        for (int i = menuStart; j < 3 && i < 8; i++) {
            if (!Config.extraItems && i == 2) {
                continue; 
            }
            if (menuCursor == i) {
                menuFont.palette = 0;
                drawWalker(cursorWalker, graphics, 12, 68 + j * 10 + 5 - 2, 6);
            } else {
                menuFont.palette = 1;
                if (Config.extraItems && i == 2) {
                    menuFont.palette = 3;
                }
            }
            if (Config.extraItems && i == 2) {
                if (!hideHeader) {
                    drawSpriteAt(47, graphics, 51, SCREEN_WIDTH - MENU_HEIGHT, 68 + j * 10 + 3, 0);
                }
                if (SCREEN_WIDTH - marqueeRight - marqueeLeft <= marqueeWidth) {
                    graphics.setClip(marqueeLeft, 68 + (i - menuStart) * 10, SCREEN_WIDTH - marqueeRight - marqueeLeft, 10);
                    menuFont.drawString(graphics, messages[mainMenuItems[i]], marqueeLeft + marqueeOffset - 2, 68 + j * 10, 20);
                    graphics.setClip(0, 68, SCREEN_WIDTH, 62);
                } else {
                    menuFont.drawString(graphics, messages[mainMenuItems[i]], 65, 68 + j * 10, 17);
                }
            } else {
                menuFont.drawString(graphics, messages[mainMenuItems[i]], 65, 68 + j * 10, 17);
            }
            j++;
        }
        graphics.setColor(0x00FFFFFF); 
        int lineTop = 68 - 10;
        graphics.setClip(0, lineTop, SCREEN_WIDTH, 40 + 10);
        for (int k = 0; k < 4; k++) {
            lineTop++;
            int centerX = 65;
            int leftOffset = centerX - k;
            int rightOffset = centerX + k;
            int indentLeft = 61 + k;
            int indentRight = 68 - k;
            int lineBottom = lineTop + 40;
            graphics.drawLine(leftOffset, lineTop, rightOffset, lineTop);
            graphics.drawLine(indentLeft, lineBottom, indentRight, lineBottom);
        }
        drawOptionLabels(1, -1);
        if (drawPending) {
            drawPending = false;
        }
    }

    private static void loadMenuBackground() {
        if (menuBackground == null) {
            menuBackground = new Sprite();
            openLib("/sp", false);
            menuBackground.load(loadEntry(0, true), 0);
            menuBackground.buildPalette(0, 0, -1, -1);
            menuBackground.buildPalette(1, 6, 14, -1);
            menuBackground.init();
            closeLib();
        }
    }

    private static void loadMenuStep(int mode) {
        if (menuSpritesLoaded) {
            return;
        }
        switch (mode) {
            case -1:
                releaseLevel(true);
                loadScreenA();
                loadScreenB();
                loadScreenC();
                loadMenuBackground();
                break;
            case 0:
                releaseLevel(true);
                return;
            case 1:
                loadScreenA();
                return;
            case 2:
                loadScreenB();
                return;
            case 3:
                loadScreenC();
                return;
            case 4:
                loadMenuBackground();
                return;
            case 5:
                break;
            default:
                return;
        }
        cursorWalker = newWalker(44);
        menuSpritesLoaded = true;
    }

    /**
     * Drops the menu sprites and clears the loadMenuStep latch so they can be built again.
     */
    private static void resetScreen() {
        releaseImage(43);
        menuBackground = null;
        cursorWalker = null;
        menuSpritesLoaded = false;
        System.gc();
    }

    private static void handleMainMenuInput() {
        // The opening sound plays only on the first call; menuMusicStarted latches it.
        if (!menuMusicStarted) {
            playSound(0, 1, true, 0);
            menuMusicStarted = true;
        }
        if (isPressed(2304)) {
            menuCursor++;
            if (!Config.extraItems && menuCursor == 2) {
                menuCursor++;
            }
            // Wrapping past item 7 lands on the first item allowed by unlockedStages.
            if (menuCursor >= 8) {
                menuCursor = unlockedStages < 2 ? 1 : 0; 
            }
        } else if (isPressed(1028)) {
            menuCursor--;
            if (!Config.extraItems && menuCursor == 2) {
                menuCursor--;
            }
            if (menuCursor < 0 || (unlockedStages < 2 && menuCursor < 1)) { 
                menuCursor = 7;
            }
        }
        if (isPressed(81952)) {
            playSound(9, 1, true, 0);
            switch (menuCursor) {
                case 0:
                    isOnGround = false;
                    if (furthestStage >= trackStarts[1]) { 
                        if (cursorDirection == 0 && igeEnabled && !confirmed) {
                            nextState = 7;
                            changeGameState(28);
                        } else if (cursorDirection == 1) {
                            nextState = 7;
                            cursorDirection++;
                            saveSettings(true);
                            changeGameState(29);
                        } else {
                            changeGameState(7);
                        }
                    } else {
                        changeGameState(7);
                    }
                    stageTrack = 0; 
                    // Picks the last track whose start is at or below furthestStage. This assumes
                    // trackStarts rises and its last entry ends the final track.
                    for (int i = 1; i < trackStarts.length - 1; i++) {
                        if (trackStarts[i] <= furthestStage) {
                            stageTrack = i; 
                        }
                    }
                    stageCursor = furthestStage; 
                    stageCursor %= 8;
                    clearKeys();
                    break;
                case 1:
                    menuCursor = 1; 
                    if (unlockedStages > 1) {
                        showConfirmDialog(14, 9, 23, 0);
                    } else {
                        changeGameState(14);
                    }
                    clearKeys();
                    break;
                case 2:
                    changeGameState(16);
                    break;
                case 3:
                    changeGameState(23);
                    break;
                case 4:
                    menuCursor = 0;
                    changeGameState(15);
                    break;
                case 5:
                    changeGameState(18);
                    break;
                case 6:
                    changeGameState(17);
                    break;
                case 7:
                    showConfirmDialog(-1, 9, 22, 0);
                    break;
                default:
                    break;
            }
            return;
        }
        stepWalker(cursorWalker);
    }

    private static void handleLevelSelectInput() {
        if (isPressed(8256)) {
            drawPending = true;
            // trackStarts holds each track's first entry plus a closing bound, so tracks run 0
            // to length - 2. A track whose first entry is not below unlockedStages wraps to track 0.
            if (++stageTrack >= trackStarts.length - 1) {
                stageTrack = 0; 
            }
            stageCursor = trackStarts[stageTrack]; 
            if (stageCursor >= unlockedStages) { 
                stageCursor = 0;
                stageTrack = 0; 
            }
        } else if (isPressed(4112)) {
            drawPending = true;
            if (--stageTrack < 0) {
                stageTrack = trackStarts.length - 2; 
            }
            stageCursor = trackStarts[stageTrack]; 
            // Steps back to the nearest track that starts below unlockedStages. This needs
            // trackStarts[0] to be below unlockedStages, or the index goes negative.
            while (stageCursor >= unlockedStages) { 
                stageTrack--;
                stageCursor = trackStarts[stageTrack]; 
            }
        }
        if (isPressed(2304)) {
            drawPending = true;
            // Moving past the track's end or past unlockedStages wraps to the track's first entry.
            if (++stageCursor >= unlockedStages || stageCursor >= trackStarts[stageTrack + 1]) { 
                stageCursor = trackStarts[stageTrack]; 
            }
        } else if (isPressed(1028)) {
            drawPending = true;
            if (--stageCursor < trackStarts[stageTrack]) { 
                // Wrapping back lands on the track's last entry that is below unlockedStages.
                stageCursor = trackStarts[stageTrack + 1] - 1; 
                while (stageCursor >= unlockedStages) { 
                    stageCursor--;
                }
            }
        }
        if (isPressed(81952)) {
            playSound(9, 1, true, 1);
            currentStage = stageCursor;
            // The chosen entry is mapped to a level through stageLevels.
            levelIndex = stageLevels[currentStage]; 
            changeGameState(6);
            clearKeys();
        } else if (isPressed(32768)) {
            changeGameState(9);
            clearKeys();
        }
        stepWalker(cursorWalker);
    }

    private static void drawLevelSelect(boolean full) {
        // Without a full redraw, only the band from listTop of height listHeight is cleared by the
        // fill below.
        if (!drawPending) {
            graphics.setClip(0, listTop, SCREEN_WIDTH, listHeight);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (drawPending) {
            try {
                if (sprites[43] == null) {
                    openSpriteBank = -1;
                    if (sprites[43] == null) {
                        loadSprite(43);
                    }
                    closeLib();
                    System.gc();
                }
            } catch (Exception exc) {
                sprites[43] = null; 
                drawPending = true;
                return;
            }
            sprites[43].paintFrame(graphics, 6, SCREEN_WIDTH / 2, listTop, 0, 0, 0);
            menuFont.palette = 1;
            menuFont.drawString(graphics, messages[51 + stageTrack], SCREEN_WIDTH / 2, listTitleY, 3);
        }
        graphics.setColor(0);
        graphics.fillRect(0, listTitleY - 6, 15, listTitleY + 4); 
        graphics.fillRect(SCREEN_WIDTH - 15, listTitleY - 6, 15, listTitleY + 4); 
        // The side arrows appear only when unlockedStages passes the first track's start and clipping is
        // set.
        if (unlockedStages > trackStarts[1] && clipping) {
            drawSpriteAt(47, graphics, 49, 10, listTitleY - 1, 3); 
            drawSpriteAt(47, graphics, 50, 120, listTitleY - 1, 3); 
        }
        drawSpriteAt(43, graphics, stageTrack, 65, listTop, 0);
        int yPos = listTop + 6;
        int lineHeight = menuFont.textHeight("") + 4;
        for (int i = trackStarts[stageTrack]; i < trackStarts[stageTrack + 1]; i++) {
            if (i == stageCursor) { 
                menuFont.palette = 0;
                drawSpriteAt(44, graphics, 0, 6, yPos, 6);
                graphics.setColor(highlightColor);
                graphics.drawLine(0, yPos + 5, SCREEN_WIDTH, yPos + 5);
            } else {
                // Entries at or beyond unlockedStages, and every entry while isOnGround is set, use
                // palette 2.
                if (isOnGround || i >= unlockedStages) { 
                    menuFont.palette = 2;
                } else {
                    menuFont.palette = 1;
                }
            }
            rowTextWidth = menuFont.textWidth(messages[54 + i]);
            // Names wider than 106 px scroll inside the 106 px clip from x 12. The scroll turns
            // once the offset reaches the overflow plus 10; a 130 px name turns at 34.
            // rowScrollStep is shared by all rows, and drawDifficultyMenu resets it to -1.
            if (rowTextWidth > 106) { 
                rowScroll[i] += rowScrollStep;
                if (Math.abs(rowScroll[i]) >= rowTextWidth - 106 + 10) {
                    rowScrollStep = -rowScrollStep;
                }
                graphics.setClip(12, 0, 106, SCREEN_HEIGHT);
                menuFont.drawString(graphics, messages[54 + i], 13 + rowScroll[i], yPos, 6);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else {
                menuFont.drawString(graphics, messages[54 + i], 13, yPos, 6);
            }
            yPos += lineHeight;
        }
        drawOptionLabels(1, 2);
        drawPending = false;
    }

    private static int randomIndex() {
        Random random = new Random(System.currentTimeMillis());
        int value = random.nextInt();
        return Math.abs(value) % 3;
    }

    private static void drawOptions() {
        drawBackground();
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        String leftLabel = null;
        String rightLabel = null;
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    leftLabel = messages[32]; 
                    // Row 0 shows the state of channel 1; row 1 shows messages[28 + difficulty].
                    rightLabel = channelEnabled[1] ? messages[34] : messages[35]; 
                    break;
                case 1:
                    leftLabel = messages[33]; 
                    rightLabel = messages[28 + difficulty]; 
                    break;
                case 2:
                    leftLabel = null;
                    rightLabel = messages[18]; 
                    break;
                case 3:
                    leftLabel = null;
                    rightLabel = messages[124]; 
            }
            if (!confirmed && i == 3) {
                continue; 
            }
            int row = i;
            int tempCursor = menuCursor;
            if (!confirmed && i > 3) {
                i--;
                menuCursor--;
            }
            if (menuCursor == i) { 
                int halfWidth = (menuFont.textWidth(rightLabel) / 2) + 4;
                if (leftLabel != null) { 
                    drawSprite(sprites[47], graphics, 50, (SCREEN_WIDTH - halfWidth) - 40, 68 + (i * 10) + 5 - 1, 0);
                    drawSprite(sprites[47], graphics, 49, (SCREEN_WIDTH - 40) + halfWidth, 68 + (i * 10) + 5 - 1, 0);
                }
                menuFont.palette = 0;
                drawWalker(cursorWalker, graphics, 12, 68 + (i * 10) + 5 - 2, 6);
            } else {
                if (row == 3) {
                    menuFont.palette = 3;
                } else {
                    menuFont.palette = 1;
                }
            }
            if (leftLabel != null) { 
                menuFont.drawString(graphics, leftLabel, 18, 68 + (i * 10), 20);
                menuFont.drawString(graphics, rightLabel, SCREEN_WIDTH - 40, 68 + (i * 10), 17);
            } else {
                menuFont.drawString(graphics, rightLabel, SCREEN_WIDTH / 2, 68 + (i * 10), 17);
            }
            menuCursor = tempCursor;
            i = row;
        }
        if (menuCursor == 2 || menuCursor == 3) { 
            drawOptionLabels(1, 2);
        } else {
            drawOptionLabels(-1, 2);
        }
    }

    private static void drawDifficultyMenu() {
        drawBackground();
        menuFont.palette = 1;
        menuFont.drawString(graphics, messages[27], SCREEN_WIDTH / 2, 61, 3);
        for (int i = 0; i < 4; i++) {
            if (menuCursor == i) {
                menuFont.palette = 0;
                drawWalker(cursorWalker, graphics, 32, 71 + (i * 10) + 5 - 2, 6);
            } else if (i >= unlockedDifficulty + 1) { 
                menuFont.palette = 2;
            } else {
                menuFont.palette = 1;
            }
            menuFont.drawString(graphics, messages[28 + i], 42, 71 + (i * 10), 20);
        }
        font.palette = 0;
        graphics.setColor(0); 
        graphics.fillRect(0, SCREEN_HEIGHT - 17, SCREEN_WIDTH, 10);
        Sprite legendFont = font;
        String legendText = messages[119];
        rowTextWidth = legendFont.textWidth(legendText);
        rowScrollStep = -1;
        if (rowTextWidth > 124) { 
            rowScroll[0] += rowScrollStep;
            if (65 + rowScroll[0] <= 6 - rowTextWidth) { 
                rowScroll[0] = 59;
            }
            graphics.setClip(3, 0, SCREEN_WIDTH - 6, SCREEN_HEIGHT);
            legendFont.drawString(graphics, legendText, 65 + rowScroll[0], 116, 20);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else {
            legendFont.drawString(graphics, legendText, 65, 116, 17);
        }
        drawOptionLabels(1, 2);
        if (drawPending) {
            drawPending = false;
        }
    }
	private static void drawCredits()
	{
		drawBackground();
		int minY = 5;
		// In the endingCredits mode the list uses the whole top area. Otherwise it is clipped to the lower
		// strip.
		if(endingCredits)
			graphics.setClip(0, 0, SCREEN_WIDTH, 105);
		else
		{
			graphics.setClip(0, 53, SCREEN_WIDTH, 58);
			minY = 56;
		}
		// creditsY is the y of the list start. Each label sits 12 pixels lower, those above minY
		// are skipped, and drawing stops past y 120.
		int labelY = creditsY;
		for(int i = 0; i < creditLines.length; i++)
		{
			labelY += 12;
			if(labelY < minY)
				continue;
			if(labelY> 120)
				break;
			font.drawString(graphics, creditLines[i], 65, labelY, 17);
		}

		if (drawPending) {
			drawPending = false;
		}

		if(endingCredits)
			drawOptionLabels(9, -1);
		else
			drawOptionLabels(-1, 2);
	}

	private static void drawScoreboard()
	{
		graphics.setClip(0, 0, SCREEN_WIDTH, 37);
		graphics.setColor(0);
		graphics.fillRect(0, 0, SCREEN_WIDTH, 37);
		int rowY = 21;
		drawOutlinedText(messages[96], 65, 21, 17);
		rowY += 12;
		if(frameCounter % 4 < 2)
			font.drawString(graphics, new StringBuffer().append("< ").append(messages[28 + scoresDifficulty]).append(" >").toString(), 65, 33, 3);
		else
			font.drawString(graphics, new StringBuffer().append("<  ").append(messages[28 + scoresDifficulty]).append("  >").toString(), 65, 33, 3);
		if(!drawPending)
			return;
		if(drawPending)
		{
			graphics.setClip(0, 37, SCREEN_WIDTH, 93);
			graphics.setColor(0);
			graphics.fillRect(0, 37, SCREEN_WIDTH, 93);
			rowY += 4;
			graphics.setColor(14861956);
			graphics.drawLine(0, 37, SCREEN_WIDTH, 37);
			rowY += 8;
			font.palette = 1;
			int total = 0;
			for(int j = 0; j < 8; j++)
			{
				font.drawString(graphics, new StringBuffer().append("").append(j + 1).toString(), 5, rowY, 20);
				font.drawString(graphics, messages[54 + j], 60, rowY, 17);
				int scoreIndex = j + (scoresDifficulty << 3);
				if(bestScores[scoreIndex] > 0)
				{
					total += bestScores[scoreIndex];
					font.drawString(graphics, formatNumber(bestScores[scoreIndex]), 125, rowY, 24);
				} else
				{
					font.drawString(graphics, "_ _ _", 125, rowY, 24);
				}
				rowY += 8;
			}

			graphics.drawLine(0, rowY, SCREEN_WIDTH, rowY);
			rowY += 5;
			drawOutlinedText(messages[114], 65, rowY, 17);
			drawOutlinedText(formatNumber(total), 125, rowY, 24);
		}
		drawOptionLabels(-1, 2);
		drawPending = false;
	}

	// Formats a score with thousands separators
	private static String formatNumber(int n)
	{
		String text = "";
		int remaining = n > 0 ? n : -n;
		int groupDigits = 0;
		do
		{
			if(groupDigits == 3)
			{
				text = new StringBuffer().append(",").append(text).toString();
				groupDigits = 0;
			}
			text = new StringBuffer().append("").append(remaining % 10).append(text).toString();
			groupDigits++;
			remaining /= 10;
		} while(remaining > 0);
		if(n < 0)
			text = new StringBuffer().append("-").append(text).toString();
		return text;
	}

	// Releases one sprite slot
	private static void releaseImage(int slot) {
		if (sprites[slot] != null) {
			sprites[slot].release();
			sprites[slot] = null;
		}
	}

	// Outlined text: four offset copies in style 3, then the text itself in style 1
	private static void drawOutlinedText(String s, int x, int y, int style) {
		font.palette = 3;
		font.drawString(graphics, s, x, y - 1, style);
		font.drawString(graphics, s, x - 1, y, style);
		font.drawString(graphics, s, x, y + 1, style);
		font.drawString(graphics, s, x + 1, y, style);
		font.palette = 1;
		font.drawString(graphics, s, x, y, style);
	}

	// Stores the dialog parameters and switches to state 19
	private static void showConfirmDialog(int confirmState, int cancelState, int messageId, int style) {
		dialogCancelState = cancelState;
		dialogConfirmState = confirmState;
		dialogMessage = messageId;
		dialogStyle = style;
		changeGameState(19);
	}

	// Frees the level buffers and layer sprites, then loads the menu sprites
	private static void loadMenuSprites() {
		bufferImage = null;
		bufferGraphics = null;
		if (tileSprites != null) {
			for (int i = 0; i < tileSprites.length; i++) {
				if (tileSprites[i] != null) {
					tileSprites[i].release();
					tileSprites[i] = null;
				}
			}
			tileSprites = null;
		}
		animationSheets = null;
		openSpriteBank = -1;
		// The menu font is loaded only if it is not already held.
		if(menuFont == null)
		{
			loadSprite(45);
			menuFont = sprites[45];
		}
		loadSprite(47);
		closeLib();
		System.gc();
		openSpriteBank = -1;
		loadSprite(44);
		closeLib();
		System.gc();
	}

	// Frees the menu sprites, loads the current level and creates the off-screen buffer
	private static void loadLevelScreen()
	{
		levelLoading = true;
		if(menuFont != null)
		{
			if (sprites[45] != null) {
				sprites[45].release();
				sprites[45] = null;
			}
			menuFont = null;
		}
		releaseImage(47);
		releaseImage(44);
		loadLevel(levelIndex);
		System.gc();
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
		scrollX = 0;
		scrollY = 0;
		scrollTileX = -1;
		scrollTileY = -1;
		levelLoading = false;
	}

	// Reorders each layer's tile data through its tile index map
	private static void remapTiles() {
		for (int i = 0; i < layerCount; i++) {
			byte[] old = animationSheets[i];
			animationSheets[i] = new byte[layerMaps[i].length];
			for (int j = 0; j < layerMaps[i].length; j++) {
				if (layerMaps[i][j] >= 0) {
					animationSheets[i][j] = old[layerMaps[i][j]];
				}
			}
		}
		System.gc();
	}

	// Draws map cell `index` of layer `layer` at (x, y)
	public static void drawTile(Graphics g, int index, int x, int y, int layer) {
		int col = index % mapWidth;
		int row = index / mapWidth;
		if (col < 0) {
			return;
		}
		if (row < 0) {
			return;
		}
		if (col >= layerWidths[layer]) {
			return;
		}
		if (row >= layerHeights[layer]) {
			return;
		}
		int cell = row * layerWidths[layer] + col;
		int tile;
		if ((tile = layerCells[layer][cell] & 255) >= 0 && tile != 255 && layerMaps[layer][tile] >= 0) {
			// With heroOnFlaggedTile set, layer-0 cells without bit 32 are drawn as solid black
			// squares.
			if (heroOnFlaggedTile && layer == 0 && (collisionMap[cell] & 32) == 0) {
				g.setColor(0);
				g.fillRect(x, y, 8, 8);
				return;
			}
			tileSprites[layer].paint(g, layerMaps[layer][tile], x, y, cellDrawFlags[cell] >> (layer << 1));
		}
	}

    public static boolean isPathClear(int from[], int to[], int flag)
    {
        return isLineClear(from[0] >> 8, from[1] >> 8, to[0] >> 8, to[1] >> 8, flag, null);
    }

    // Walks the line cell by cell; false as soon as a cell carries the flag
    public static boolean isLineClear(int fromX, int fromY, int toX, int toY, int flag, int unused[])
    {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int stepX = 8;
        int stepY = 8;
        // nextGridX and nextGridY are the next vertical and horizontal grid lines in pixels. For x = 13, nextGridX
        // starts at 8 and becomes 16 when moving right.
        int nextGridX = (fromX / 8) << 3;
        int nextGridY = (fromY / 8) << 3;
        if(dx < 0)
            stepX = -8;
        else
            nextGridX += 8;
        if(dy < 0)
            stepY = -8;
        else
            nextGridY += 8;
        if(dx == 0 || dy == 0)
        {
            if(dx == 0)
                stepX = 0;
            else
                stepY = 0;
            for(; (dx <= 0 || fromX <= toX) && (dx >= 0 || fromX >= toX) && (dy <= 0 || fromY <= toY) && (dy >= 0 || fromY >= toY); fromY += stepY)
            {
                if(hasFlagAt(fromX, fromY, flag))
                    return false;
                fromX += stepX;
            }

            return true;
        }
        int curX = fromX;
        int curY = fromY;
        for(; (dx <= 0 || curX <= toX) && (dx >= 0 || curX >= toX) && (dy <= 0 || curY <= toY) && (dy >= 0 || curY >= toY);)
        {
            if(hasFlagAt(curX, curY, flag))
                return false;
            // crossY is the y where the line meets the next vertical grid line nextGridX. If it equals the
            // next horizontal line nextGridY, the line passes through a corner and both lines advance.
            // Integer division truncates, so the crossing points are rounded toward the start.
            int crossY = fromY + ((nextGridX - fromX) * dy) / dx;
            if(crossY == nextGridY)
            {
                curX = nextGridX;
                curY = nextGridY;
                nextGridX += stepX;
                nextGridY += stepY;
            } else
            if(dy > 0 && crossY < nextGridY || dy < 0 && crossY > nextGridY)
            {
                curX = nextGridX;
                curY = crossY;
                nextGridX += stepX;
            } else
            {
                curX = fromX + ((nextGridY - fromY) * dx) / dy;
                curY = nextGridY;
                nextGridY += stepY;
            }
        }

        return true;
    }

    public static boolean hasTileFlag(int col, int row, int flag)
    {
        if(collisionMap == null)
            return false;
        if(col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return false;
        int cell = col + row * mapWidth;
        return (collisionMap[cell] & flag) != 0;
    }

    public static boolean hasFlagAt(int pixelX, int pixelY, int flag)
    {
        int col = pixelX / 8;
        int row = pixelY / 8;
        return hasTileFlag(col, row, flag);
    }

    public static boolean isOutOfBounds(int pos[])
    {
        if(pos[0] < 0 || pos[0] >= mapWidth << 11)
            return true;
        if(pos[1] < 0 || pos[1] >= mapHeight << 11)
            return true;
        return false;
    }

    private static boolean isOutsideMap(int col, int row)
    {
        if(col < 0 || col >= mapWidth)
            return true;
        if(row < 0 || row >= mapHeight)
            return true;
        return false;
    }

    public static boolean isAreaBlocked(int area[], int flag, int unused[])
    {
        if(area[0] < 0 || area[1] < 0 || area[2] >= mapPixelWidth || area[3] >= mapPixelHeight)
            return true;
        int cells[] = new int[4];
        cells[0] = area[0] / 2048;
        cells[1] = area[1] / 2048;
        cells[2] = area[2] / 2048;
        cells[3] = area[3] / 2048;
        for(int row = cells[1]; row <= cells[3]; row++)
        {
            for(int col = cells[0]; col <= cells[2]; col++)
            {
                int idx = col + row * mapWidth;
                if((collisionMap[idx] & 8) != 0)
                    return true;
            }

        }

        return false;
    }

    public static int getTileType(int pos[])
    {
        int col = pos[0] / 2048;
        int row = pos[1] / 2048;
        if(isOutsideMap(col, row))
            return 0;
        return collisionMap[col + row * mapWidth] & 255;
    }

    public static void drawFlaggedTiles(Graphics g, int area[])
    {
        int minCol = area[0] / 2048;
        int minRow = area[1] / 2048;
        int maxCol = area[2] / 2048;
        int maxRow = area[3] / 2048;
        if(minCol < 0)
            minCol = 0;
        if(maxCol >= mapWidth)
            maxCol = mapWidth - 1;
        if(minRow < 0)
            minRow = 0;
        if(maxRow >= mapHeight)
            maxRow = mapHeight - 1;
        for(int col = minCol; col <= maxCol; col++)
        {
            for(int row = minRow; row <= maxRow; row++)
            {
                int idx = col + row * mapWidth;
                if((collisionMap[idx] & 16) != 0)
                    drawTile(g, idx, (col << 3) - cameraPos[0], (row << 3) - cameraPos[1], 1);
            }

        }
    }

	// Remembers the current state and switches to state 3
	public static void pushState() {
		resumeState = gameState;
		hardMode = false;
		changeGameState(3);
	}

	// On a boss level shows a notice first; otherwise goes to state 4
	public static void beginPlay() {
		if (isBossLevel() && !skipBossNotice) {
			startText(messages[125]);
			textTop = 40;
			textExtraLines = 10;
			bossNotice = true;
			changeGameState(30);
			return;
		}
		if (gameState != 4) {
			changeGameState(4);
		}
		if (Actor.hero != null) {
			Actor.hero.startAnimation(108, false);
		}
		skipBossNotice = false;
	}

	// Switches the game state and prepares that state's resources
	public static void changeGameState(int state)
	{
		drawPending = true;
		menuCursor = 0;
		for(int t = 0; t < 8; t++)
			rowScroll[t] = 0;

		clearKeys();
		switch(state)
		{
		case 1: // '\001'
			stopSound();
			cameraLocked = false;
			resetScreen();
			if(hero == null)
				hero = new Actor(44, 1, 16640, 30720, (byte)0, (byte)-1);
			menuCursor = 0;
			bonusTimer = 0;
			System.gc();
			playSound(1, 1, true, 0);
			break;

		case 2: // '\002'
			enemyPath = null;
			break;

		case 3: // '\003'
			loadMenuSprites();
			playSound(2, 1, true, 0);
			enemySpawnX = newWalker(47);
			backgroundOffset = 0;
			backgroundData = newWalker(44);
			if(hardMode)
			{
				menuMode = 3;
				resetWalker(enemySpawnX, 40);
				resetWalker(backgroundData, 5);
			} else
			{
				menuMode = 1;
				resetWalker(enemySpawnX, 39);
				resetWalker(backgroundData, 4);
			}
			break;

		case 4: // '\004'
			playSound(3, 1, true, 0);
			menuCursor = 0;
			computeScore();
			break;

		case 5: // '\005'
			menuCursor = 0;
			break;

		case 6: // '\006'
			stateAfterLoad = 6;
			if(!menuSpritesLoaded)
			{
				// Without a bonus, these states redirect to 31 and return. The nested call sets
				// gameState to 31 and clears keys, but stateAfterLoad keeps the requested state.
				changeGameState(31);
				return;
			}
			break;

		case 7: // '\007'
			stateAfterLoad = 7;
			if(!menuSpritesLoaded)
			{
				changeGameState(31);
				return;
			}
			if(unlockedStages == 0)
				unlockedStages = 1;
			playSound(0, 1, true, 0);
			menuCursor = 0;
			break;

		case 9: // '\t'
			stateAfterLoad = 9;
			if(!menuSpritesLoaded)
			{
				changeGameState(31);
				return;
			}
			enemyPath = null;
			cameraLocked = true;
			endingCredits = false;
			if(unlockedStages < 2)
				menuCursor = 1;
			else
				menuCursor = 0;
			break;

		case 10: // '\n'
			stateAfterLoad = 10;
			if(!menuSpritesLoaded)
			{
				changeGameState(31);
				return;
			}
			playSound(0, 1, true, 0);
			menuMusicStarted = false;
			break;

		case 13: // '\r'
			hero = null;
			break;

		case 14: // '\016'
			menuCursor = 1;
			unlockedStages = 0;
			stageTrack = 0;
			currentStage = 0;
			stageCursor = 0;
			levelIndex = 0;
			break;

		case 27: // '\033'
			resetData();
			break;

		case 28: // '\034'
		case 29:
			break;

		case 18: // '\022'
			if((menuCursor = gameState) == 5)
				loadMenuSprites();
			openSpriteBank = -1;
			loadSprite(0);
			loadSprite(6);
			loadSprite(16);
			loadSprite(34);
			loadSprite(40);
			closeLib();
			System.gc();
			helpPage = 0;
			break;

		case 16: // '\020'
			if(menuBackground != null)
			{
				menuBackground.release();
				menuBackground = null;
			}
			stopSound();
			releaseLevel(true);
			hideHeader = true;
			saveSettings(true);
			Config.title = messages[99];
			Config.selectedIndex = -1;
			Config.scrollPos = 0;
			Config.itemCount = 0;
			Config.defaultValue = Config.saveData[0];
			Config.flagA = 0;
			Config.flagB = 0;
			Config.counter = 0;
			Config.values = new int[10];
			break;

		case 20: // '\024'
			cameraPos[0] = 0;
			cameraPos[1] = 0;
			break;

		case 17: // '\021'
			if(creditLines == null)
			{
				loadStrings(3);
				creditLines = getStrings(0, 82);
				clearStrings();
				if(appVersion == null)
				{
					appVersion = ((MIDlet)GloftBIAH.midlet).getAppProperty("MIDlet-Version");
				}
				creditLines[1] = new StringBuffer().append(creditLines[1]).append(" ").append(appVersion).toString();
				appVersion = null;
				creditsY = 80;
				creditsSpeed = -1;
			}
			break;

		case 23: // '\027'
			scoresDifficulty = 1;
			break;

		default:
			(new StringBuffer()).append("Unknown state in ChangeGameState").append(state).toString();
			break;
		}
		gameState = state;
		(new StringBuffer()).append("Game state change to ").append(state).toString();
		clearKeys();
	}

    public static boolean isBossLevel()
    {
        // A level counts as a boss level when its levelTypes entry is 2.
        return levelTypes[levelIndex] == 2;
    }

    private static void loadLevel(int level) {
        openLib(tileSetFiles[levelTileSets[level]], false);
        layerCount = 2;
        tileSprites = new Sprite[2];
        animationSheets = new byte[layerCount][];
        for (int layer = 0; layer < layerCount; layer++) {
            tileSprites[layer] = new Sprite();
            // Each layer uses two entries: the sprite at layer*2 and the tile data at layer*2+1.
            tileSprites[layer].load(loadEntry(layer << 1, true), 0);
            tileSprites[layer].init();
            tileSprites[layer].buildPalette(0, 0, -1, -1);
            if (isBossLevel()) {
                tileSprites[layer].buildPalette(1, 0, -1, -1);
            }
            tileSprites[layer].release();
            animationSheets[layer] = loadEntry((layer << 1) + 1, true);
        }
        setLayerTransparency();
        closeLib();
    }

    private static void setLayerTransparency() {
        // Only boss levels change the layer style: 0 when heroOnFlaggedTile is set, 1 otherwise.
        if (isBossLevel()) {
            if (heroOnFlaggedTile) {
                tileSprites[0].palette = 0;
                tileSprites[1].palette = 0;
            } else {
                tileSprites[0].palette = 1;
                tileSprites[1].palette = 1;
            }
        }
    }

    private static void processLoadStep(int level) {
        byte header[];
        if (menuCursor == 0) {
            releaseLevel(true);
        } else if (menuCursor == 10) {
            loadLevel(level);
        } else if (menuCursor == 20) {
            openLib("/sence", false);
            sceneData = loadEntry(level << 1, true);
            taskScripts = loadEntry((level << 1) + 1, true);
            closeLib();
            try {
                DataInputStream in;
                int phyCount;
                // The /phy layout is a count byte, then that many ints, then a length int and that
                // many bytes of data. skipBytes[level] is the number of bytes to skip before this entry's
                // length.
                int skipBytes[] = new int[phyCount = (in = new DataInputStream(
						"".getClass()
						.getResourceAsStream("/phy"))).readByte() & 255];
                for (int e = 0; e < phyCount; e++) {
                    skipBytes[e] = in.readInt();
                }
                for (int skip = skipBytes[level]; skip > 0; skip--) {
                    in.read();
                }
                physicsData = new byte[in.readInt()];
                in.readFully(physicsData);
                in.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else if (menuCursor == 30) {
            layerCells = new byte[layerCount][];
            layerMaps = new short[layerCount][];
            layerWidths = new int[layerCount];
            layerHeights = new int[layerCount];
            layerSizes = new int[layerCount];
            openLib(mapFiles[level], false);
            for (int layer = 0; layer < layerCount; layer++) {
                int entryBase;
                // Each layer uses three entries at layer*3: a header, cell tile indices and cell
                // flags.
                header = loadEntry(entryBase = layer * 3, false);
                layerCells[layer] = loadEntry(entryBase + 1, true);
                layerWidths[layer] = readShort(header, 0);
                layerHeights[layer] = readShort(header, 2);
                layerSizes[layer] = layerWidths[layer] * layerHeights[layer];
                int mapCount = header[4] & 255;
                layerMaps[layer] = new short[mapCount];
                int mapIndex = 0;
                for (int offset = 5; mapIndex < mapCount; offset += 2) {
                    layerMaps[layer][mapIndex] = readShort(header, offset);
                    mapIndex++;
                }
                if (layer == 0) {
                    cellDrawFlags = loadEntry(entryBase + 2, true);
                } else {
                    byte layerFlags[] = loadEntry(entryBase + 2, true);
                    for (int cell = 0; cell < cellDrawFlags.length && cell < layerFlags.length; cell++) {
                        cellDrawFlags[cell] |= layerFlags[cell] << (layer << 1);
                    }
                }
            }
            closeLib();
            mapWidth = layerWidths[0];
            mapHeight = layerHeights[0];
            mapPixelWidth = mapWidth << 11;
            mapPixelHeight = mapHeight << 11;
            openSpriteBank = -1;
        } else if (menuCursor >= 40 && menuCursor - 40 < 42) {
            tryLoadSprite(menuCursor - 40);
        } else if (menuCursor - 40 >= 42 && menuCursor - 40 < 84) {
            if (menuCursor - 40 - 42 == 0) {
                closeLib();
                System.gc();
            }
        } else if (menuCursor - 40 == 84) {
            stopSound();
            Sprite.instance = null;
        }
        try {
            Thread.sleep(10L);
        } catch (Exception ignored) {
        }
    }
	/**
	 * Frees the current level's data. With releaseAll false the hero's vehicle, the partner, sceneData,
	 * taskScripts and sprites 0 and 4 are kept. Sprites 42 and 44 are always kept.
	 */
	private static void releaseLevel(boolean releaseAll)
	{
		menuMusicStarted = false;
		hideHeader = false;
		if(Actor.lastMessage != null)
			Actor.lastMessage = null;
		if(releaseAll)
		{
			if(Actor.hero != null && Actor.hero.vehicle != null)
			{
				if(Actor.hero.vehicle.graphics != null)
				{
					Actor.hero.vehicle.graphics.release();
					Actor.hero.vehicle.graphics = null;
				}
				Actor.hero.vehicle = null;
			}
			if(Hero.partner != null)
			{
				if(Hero.partner.graphics != null)
				{
					Hero.partner.graphics.release();
					Hero.partner.graphics = null;
				}
				Hero.partner = null;
			}
		}
		currentText = null;
		hintText = null;
		resetScreen();
		stopAllTasks();
		if(tileSprites != null)
		{
			for(int i = 0; i < tileSprites.length; i++)
			{
				if(tileSprites[i] != null)
				{
					tileSprites[i].release();
					tileSprites[i] = null;
				}
			}

			tileSprites = null;
		}
		animationSheets = null;
		layerMaps = null;
		layerCells = null;
		layerWidths = null;
		layerHeights = null;
		layerSizes = null;
		cellDrawFlags = null;
		collisionMap = null;
		physicsData = null;
		if(releaseAll)
		{
			stopAllTasks();
			sceneData = null;
			taskScripts = null;
		}
		bufferGraphics = null;
		bufferImage = null;
		if(sprites != null)
		{
			for(int i = 0; i < 56; i++)
			{
				if(i == 44 || i == 42 || !releaseAll && (i == 4 || i == 0) || sprites[i] == null)
					continue;
				sprites[i].release();
				sprites[i] = null;
			}

			menuFont = null;
		}
		Actor.reset();
		Sprite.cache = null;
		savedState = null;
		actorLinks = null;
		frameDurations = null;
		Actor.resourceStream = null;
		Actor.cursorDirection = null;
		Actor.busy = null;
		Actor.frameData = null;
		Actor.invertTarget = null;
		Actor.animBytes = null;
		Actor.viewBounds = null;
		Actor.clampedBounds = null;
		Actor.cooldowns = null;
		Actor.levelRaw = null;
		cameraTarget = null;
		setCameraMode(0);
		System.gc();
	}

	private static void paintGame()
	{
		try
		{
			if(frameSkip > 0)
			{
				if(frameSkip++ < 3)
					return;
				frameSkip = 0;
			}
			prepareFrame();
			drawMap(graphics, 0, 0);
			graphics.setClip(0, 0, SCREEN_WIDTH, 120);
			if(letterboxHeight != 65)
			{
				Graphics gfx = graphics;
				int camX = cameraPos[0];
				int camY = cameraPos[1];
				Actor.visibleCount = 0;
				if(tasksActive)
				{
					for(int layer = 0; layer < 3; layer++)
					{
						if(taskActors[layer] != null)
						{
							for(int j = 99; j >= 0; j--)
							{
								if(taskActors[layer][j] != null)
								{
									taskActors[layer][j].updateBounds();
									if(Actor.intersects(taskActors[layer][j].bounds, Actor.viewRect))
									{
										Actor.drawOrder[Actor.visibleCount] = taskActors[layer][j];
										Actor.visibleCount++;
									}
								}
							}
						}
					}
				}
				for(int j = 0; j < Actor.count; j++)
				{
					if(Actor.actors[j] != null && Actor.actors[j].spawned && Actor.intersects(Actor.actors[j].bounds, Actor.viewRect))
					{
						Actor.drawOrder[Actor.visibleCount] = Actor.actors[j];
						Actor.visibleCount++;
					}
				}
				// sort by vertical position, then by actor index
				for(int j = 0; j < Actor.visibleCount - 1; j++)
				{
					for(int k = j + 1; k < Actor.visibleCount; k++)
					{
						int depthA = Actor.drawOrder[j].position[1] + Actor.drawOrder[j].depthOffset;
						int depthB = Actor.drawOrder[k].position[1] + Actor.drawOrder[k].depthOffset;
						if(depthA > depthB)
						{
							Actor swap = Actor.drawOrder[j];
							Actor.drawOrder[j] = Actor.drawOrder[k];
							Actor.drawOrder[k] = swap;
						} else
						if(depthA == depthB && Actor.drawOrder[j].index > Actor.drawOrder[k].index)
						{
							Actor swap = Actor.drawOrder[j];
							Actor.drawOrder[j] = Actor.drawOrder[k];
							Actor.drawOrder[k] = swap;
						}
					}
				}
				for(int j = 0; j < Actor.visibleCount; j++)
				{
					Actor actor;
					// Type 9 actors with params[4] == 1 are drawn whatever heroOnFlaggedTile is, and
					// their drawOrder slot is not cleared.
					if((actor = Actor.drawOrder[j]).type == 9 && actor.params[4] == 1)
					{
						actor.draw(gfx, camX, camY);
					} else
					{
						// Actors with a negative index and no flag 16 are drawn only when
						// heroOnFlaggedTile matches their state 32.
						if(actor.index < 0)
						{
							if(actor.hasFlag(16))
							{
								if(!heroOnFlaggedTile)
									actor.draw(gfx, camX, camY);
							} else
							if(heroOnFlaggedTile == actor.hasState(32))
								actor.draw(gfx, camX, camY);
						} else
						if(actor.hasFlag(16))
						{
							if(!heroOnFlaggedTile)
								actor.draw(gfx, camX, camY);
						} else
						if(hasFlagAt(actor.position[0] >> 8, actor.position[1] >> 8, 32))
						{
							if(actor.hitTimer > 0 || heroOnFlaggedTile)
								actor.draw(gfx, camX, camY);
						} else
						{
							try
							{
								if(!heroOnFlaggedTile)
									actor.draw(gfx, camX, camY);
							}
							catch(Exception exception)
							{
								new StringBuffer().append("actor index ").append(actor.index).toString();
								if(!heroOnFlaggedTile)
									actor.draw(gfx, camX, camY);
							}
						}
						Actor.drawOrder[j] = null;
					}
				}
				if(Actor.hero != null)
				{
					Hero hero = Actor.hero;
					if(!hasBits(hero.flags, 8388608))
					{
						Actor.drawEffects(hero.effects, gfx, camX, camY);
						int shift;
						if(camX < 10)
							shift = -10;
						else
							shift = 10;
						int markerX = camX + shift;
						if(hero.markerAnim >= 0)
						{
							int offX = Hero.markerOffsetX();
							int offY = Hero.markerOffsetY();
							Sprite markerSprite = Actor.getSprite(16);
							int frame = frameCounter / 2 % markerSprite.getFrameCount(hero.markerAnim);
							if(offX == 0 && offY == 0)
								markerSprite.drawFrame(gfx, hero.markerAnim, frame, ((hero.bounds[0] + hero.bounds[2]) / 2 >> 8) - markerX,
										(hero.bounds[1] >> 8) - camY, 0, 0, 0);
							else
								markerSprite.drawFrame(gfx, hero.markerAnim, frame, (hero.position[0] + offX >> 8) - markerX,
										(hero.position[1] + offY >> 8) - camY, 0, 0, 0);
						}
						hero.markerAnim = -1;
					}
				}
			}
			// blinking red frame while health is low
			if(Actor.hero != null)
			{
				Actor target = Actor.hero;
				if(Actor.hero.state == 13)
					target = Actor.hero.vehicle;
				// Blinks while hp is below a third of maxHp. frameTime % 30 gives 15 ticks on
				// and 15 off.
				if(target.maxHp / 3 > target.hp && frameTime % 30L < 15L)
				{
					graphics.setColor(16711680);
					graphics.drawRect(0, 0, 129, 119);
				}
			}
			if(letterboxHeight > 0)
			{
				graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				graphics.setColor(0);
				graphics.fillRect(0, 0, SCREEN_WIDTH, letterboxHeight);
				graphics.fillRect(0, SCREEN_HEIGHT - letterboxHeight, SCREEN_WIDTH, letterboxHeight);
				if(sceneMode == 1 && !hudHidden)
				{
					graphics.setClip(0, 120, SCREEN_WIDTH, 10);
					drawOptionLabels(15, -1);
				}
			} else
			if(frameCounter % 3 == 0)
			{
				graphics.setClip(0, 120, SCREEN_WIDTH, 10);
				int iconX = 65;
				int itemCount = -1;
				int icon = 0;
				int weaponCount = -1;
				int weaponMax = -1;
				int vehicleLives = -1;
				boolean riding = Actor.hero != null && Actor.hero.state == 13;
				int hpPercent;
				if(riding)
				{
					Bonus vehicle = Actor.hero.vehicle;
					vehicleLives = vehicle.stats[2];
					int hp;
					// hp is clamped to maxHp so the percentage never goes above 100. A
					// maxHp of 0 would throw here and end the frame.
					if((hp = Actor.hero.vehicle.hp) > Actor.hero.vehicle.maxHp)
						hp = Actor.hero.vehicle.maxHp;
					hpPercent = hp * 100 / Actor.hero.vehicle.maxHp;
				} else
				{
					if(Actor.hero.itemSlot[0] == 4)
						icon = 1;
					else
					if(Actor.hero.weaponSlot[0] == 6)
						icon = 2;
					weaponMax = Actor.hero.weaponSlot[2];
					weaponCount = Actor.countOf(Actor.hero.weaponSlot);
					if((itemCount = Actor.countOf(Actor.hero.itemSlot)) < 0)
						itemCount = 0;
					Actor hero;
					if((hero = Actor.hero) == null)
					{
						hpPercent = 30;
					} else
					{
						int hp;
						if((hp = hero.hp) > hero.maxHp)
							hp = hero.maxHp;
						hpPercent = hp * 100 / hero.maxHp;
					}
				}
				int colors[] = {
					-3795683, -2399744, -10634416
				};
				int barColor;
				if(hpPercent < 30)
					barColor = colors[0];
				else
				if(hpPercent < 60)
					barColor = colors[1];
				else
					barColor = colors[2];
				int barWidth = 30 * hpPercent / 100;
				// redraw the status bar only when a shown value changed
				if(drawPending || cachedState != icon || cachedKeys != weaponCount || cachedMode != itemCount || cachedBar != barWidth || cachedCount != vehicleLives || cachedCells != weaponMax)
				{
					sprites[40].drawModule(graphics, 12, 65, 128, 0, 0, 0);
					if(riding)
					{
						sprites[40].drawModule(graphics, 8, 21, 129, 0, 0, 0);
						for(int j = 0; j < vehicleLives; j++)
						{
							sprites[40].drawModule(graphics, 7, iconX - 44, 128, 0, 0, 0);
							iconX += 4;
						}
					} else
					{
						sprites[40].drawModule(graphics, icon, 65, 129, 0, 0, 0);
						String weaponText = new StringBuffer().append("").append(weaponCount).toString();
						String weaponSlashText = new StringBuffer().append(weaponText).append("/").toString();
						// Shows the count and the maximum. A count of 3 with a maximum of 10 gives
						// "3/10".
						String weaponLabel = new StringBuffer().append(weaponSlashText).append(weaponMax).toString();
						font.palette = 5;
						font.drawString(graphics, weaponLabel, 33, SCREEN_HEIGHT, 36);
						String itemLabel = new StringBuffer().append("").append(itemCount).toString();
						font.drawString(graphics, itemLabel, 74, SCREEN_HEIGHT, 36);
					}
					graphics.setColor(barColor);
					for(int j = 0; j < barWidth; j += 5)
						graphics.fillRect(91 + j, 123, 4, 3);
					drawPending = false;
					cachedState = icon;
					cachedKeys = weaponCount;
					cachedMode = itemCount;
					cachedBar = barWidth;
					cachedCount = vehicleLives;
					cachedCells = weaponMax;
				}
			}
			if(Actor.hero != null && Actor.hero.vehicle != null && Actor.hero.vehicle.stats != null && Actor.hero.vehicle.stats[1] == 0 && !hintShown)
			{
				hintShown = true;
				showMessage(messages[81], true);
			}
			if(currentText != null)
				drawText();
			if(hintText != null)
			{
				String hint = hintText;
				// The text panel appears only once hintArgs[2] reaches 100. It moves 30 pixels
				// down when the message box is also shown.
				if(hintArgs[2] >= 100)
				{
					int height = font.textHeight(hint) + 6;
					int top = 0;
					if(currentText != null)
						top += 30;
					graphics.setClip(0, top, SCREEN_WIDTH, height);
					drawPrimitives(graphics, hintPanelShape, 2, top, 125, height);
					font.palette = 4;
					font.drawWrapped(graphics, hint, 65, top + 6, 1);
				}
			}
		}
		catch(Exception exception)
		{
			System.out.println(new StringBuffer().append("Exception:").append(exception.getMessage()).toString());
			exception.printStackTrace();
		}
	}

	private static void startLevel(int state)
	{
    	hintText = null;
    	resetScore();
    	gameState = state;
    	initLevel(null);
    	stopSound();
	}

	/**
	 * savedHero holds a saved hero state: x, y, then the values for stats 4 and 2. When savedHero is null the
	 * level starts fresh and savedState is cleared.
	 */
	private static void initLevel(int savedHero[])
	{
    	// A saved state means a restart from saved progress. It counts one more in
    	// scoreValues[2] and restores stats 0 to 5 from the checkpoint's checkpointScores.
    	if(savedHero != null)
    	{
        	checkpointScores[2] = ++scoreValues[2];
        	for(int j = 0; j <= 5; j++)
            	scoreValues[j] = checkpointScores[j];

    	} else
    	{
        	resetScore();
        	Hero.keepState = false;
    	}
    	cameraPos[0] = 0;
    	cameraPos[1] = 0;
    	if(isBossLevel())
        	heroOnFlaggedTile = true;
    	cooldowns[0] = 0;
    	cooldowns[1] = 0;
    	cooldowns[2] = 0;
    	cooldowns[3] = 0;
    	viewBounds[1] = 0;
    	viewBounds[0] = 0;
    	viewBounds[2] = (mapWidth << 3) - SCREEN_WIDTH;
    	viewBounds[3] = (mapHeight << 3) - SCREEN_HEIGHT;
    	clampedBounds[1] = viewBounds[1];
    	clampedBounds[0] = viewBounds[0];
    	clampedBounds[2] = mapWidth << 3;
    	clampedBounds[3] = mapHeight << 3;
    	stopAllTasks();
    	keyPromptActive = false;
    	Actor.reset();
    	Actor.actors = new Actor[55];
    	Actor.drawOrder = new Actor[55];
    	Actor.count = 0;
    	Actor.pending = new Actor[55];
    	cameraPos[0] = 0;
    	cameraPos[1] = 0;
    	cameraGoal[0] = 0;
    	cameraGoal[1] = 0;
    	cameraOverride[0] = 0;
    	cameraOverride[1] = 0;
    	collisionMap = new byte[physicsData.length];
    	for(int cell = 0; cell < collisionMap.length; cell++)
    	{
        	collisionMap[cell] = physicsData[cell];
        	if((collisionMap[cell] & 0xff) == 255)
            	collisionMap[cell] = 0;
    	}

    	mappedBytes = new byte[collisionMap.length];
    	// Each of the cellRuleCount rules is a triple (mask, value, result). When several match, the
    	// last one wins, and a cell with no match maps to 0.
    	for(int cell = 0; cell < mappedBytes.length; cell++)
        	for(int rule = 0; rule < cellRuleCount; rule++)
            	if((collisionMap[cell] & cellRules[rule * 3]) == cellRules[rule * 3 + 1])
                	mappedBytes[cell] = cellRules[rule * 3 + 2];


    	int pos = 0;
    	int fields[] = new int[actorSlots + 4];
    	if(sceneData == null)
    	{
        	openLib("/sence", false);
        	sceneData = loadEntry(levelIndex << 1, true);
        	closeLib();
    	}
    	byte scene[] = sceneData;
    	Actor.actorList = new Actor[actorListSize];
    	// each record: field count, then 16-bit little-endian fields (type, id, x, y, params...)
    	while(pos < scene.length) 
    	{
        	for(int f = 0; f < actorSlots + 4; f++)
            	fields[f] = 0;

        	int fieldCount = scene[pos++] & 0xff;
        	for(int f = 0; f < fieldCount; f++)
            	fields[f] = (short)((scene[pos++] & 0xff) + ((scene[pos++] & 0xff) << 8));

        	int type = fields[0];
        	int id = fields[1];
        	int x = fields[2] << 8;
        	int y = fields[3] << 8;
        	int params[] = new int[fieldCount - 4];
        	for(int p = 0; p < fieldCount - 4; p++)
            	params[p] = fields[p + 4];

        	try
        	{
            	if(type == 0)
            	{
                	if(params[0] == 1)
                	{
                    	Actor.actorList[id] = new Hero(type, x, y, params);
                    	Actor.hero = (Hero)Actor.actorList[id];
                    	Actor.actorList[id].spawned = true;
                    	Actor.actorList[id].init();
                    	if(difficulty == 0)
                    	{
                        	// On difficulty 0 the hero starts with double hp, and maxHp is
                        	// raised to match.
                        	Actor.actorList[id].hp = Actor.actorList[id].hp << 1;
                        	Actor.actorList[id].maxHp = Actor.actorList[id].hp;
                    	}
                    	if(savedHero != null)
                    	{
                        	Actor.hero.position[0] = savedHero[0];
                        	Actor.hero.position[1] = savedHero[1];
                        	Actor.hero.weaponSlot[0] = savedWeaponKind;
                        	Actor.hero.setStat(2, savedHero[3], false);
                        	Actor.hero.setStat(4, savedHero[2], false);
                        	Actor.hero.hp = Actor.hero.maxHp;
                    	}
                    	centerCameraOnPlayer();
                    	Actor.actorList[id].index = id;
                    	continue;
                	}
                	Actor.actorList[id] = new Actor(type, x, y, params);
            	} else
            	if(type == 1)
            	{
                	if(params[0] >= 100)
                    	Actor.actorList[id] = new Bonus(type, x, y, params);
                	else
                    	Actor.actorList[id] = new Actor(type, x, y, params);
            	} else
            	if(type == 11)
                	Actor.actorList[id] = new Bonus(type, x, y, params);
            	else
            	if(type == 24)
                	Actor.actorList[id] = new Bonus(type, x, y, params);
            	else
                	Actor.actorList[id] = new Actor(type, x, y, params);
        	}
        	catch(Exception _ex)
        	{
            	new StringBuffer().append("Error in CActor::CActor(). actor ID: ").append(id).toString();
            	_ex.printStackTrace();
        	}
        	Actor.actorList[id].index = id;
        	if(savedHero == null)
            	continue;
        	if(!hasFlag(id, 1))
        	{
            	Actor.actorList[id] = null;
            	continue;
        	}
        	Actor.actorList[id].spawned = hasFlag(id, 2);
    	}
    	sceneData = null;
    	for(int id = 0; id < actorListSize; id++)
    		if(Actor.actorList[id] != null)
        		try
        		{
            		if(Actor.actorList[id].spawned)
                		Actor.actorList[id].init();
        		}
        		catch(Exception _ex)
        		{
            		new StringBuffer().append("Error in CActor::Init(). actor ID: ").append(Actor.actorList[id].index).toString();
            		_ex.printStackTrace();
        		}
    	if(savedHero == null)
        	savedState = null;
    	// A value of 0 or more in savedState[4] is the actor index of a saved vehicle, which is
    	// placed on the hero.
    	if(savedHero != null && savedState[4] >= 0)
    	{
        	int vehicleId;
        	Actor.activate(vehicleId = savedState[4]);
        	copyVector2(Actor.actorList[vehicleId].position, Actor.hero.position);
        	((Bonus)Actor.actorList[vehicleId]).restore();
    	}
    	restoreState(savedState);
    	keysPressed = 0;
    	clearKeys();
    	letterboxHeight = 65;
    	sceneMode = 0;
    	setCameraMode(0);
    	stopSound();
    	// difficulty values 0 to 3 map to Bonus levels 3 down to 0. Any other value leaves
    	// Bonus.difficultyLevel unchanged.
    	if(difficulty == 0)
    	{
        	Bonus.difficultyLevel = 3;
        	return;
    	}
    	if(difficulty == 1)
    	{
        	Bonus.difficultyLevel = 2;
        	return;
    	}
    	if(difficulty == 2)
    	{
        	Bonus.difficultyLevel = 1;
        	return;
    	}
    	if(difficulty == 3)
        	Bonus.difficultyLevel = 0;
	}

	public static void setCameraPos(int x, int y)
	{
    	if(x >= 0 && y >= 0)
    	{
        	cameraPos[0] = x;
        	cameraPos[1] = y;
        	cameraGoal[0] = x;
        	cameraGoal[1] = y;
    	} else
    	{
        	centerCameraOnPlayer();
    	}
    	forceMapRedraw();
    	clearVector2(cameraMove);
    	clearVector2(bulletY);
    	updateCooldowns();
	}

	private static void centerCameraOnPlayer()
	{
    	if(Actor.hero == null)
        	return;
    	cameraGoal[0] = Hero.cameraOffsets[Actor.hero.facing << 1] + (Actor.hero.position[0] >> 8);
    	cameraGoal[1] = Hero.cameraOffsets[(Actor.hero.facing << 1) + 1] + (Actor.hero.position[1] >> 8);
    	if(cameraGoal[0] < 0)
        	cameraGoal[0] = 0;
    	if(cameraGoal[1] < 0)
        	cameraGoal[1] = 0;
    	setCameraPos(cameraGoal[0], cameraGoal[1]);
	}
    
    /**
     * Mode 0 aims at the hero's pixel position (pos carries 8 fractional bits) plus a per-frame
     * offset pair from Hero.cameraOffsets. Mode 1 copies the camera corner back into camX/camY in the
     * same fixed-point form.
     */
    public static void setCameraMode(int mode) {
        cameraMode = mode;
        if (cameraMode == 0) {
            if (Actor.hero != null) {
                cameraGoal[0] = (Hero.cameraOffsets[Actor.hero.facing << 1] + (Actor.hero.position[0] >> 8));
                cameraGoal[1] = (Hero.cameraOffsets[(Actor.hero.facing << 1) + 1] + (Actor.hero.position[1] >> 8));
            }
        } else {
            if (cameraMode == 1) {
                camX = cameraPos[0] << 8;
                camY = cameraPos[1] << 8;
            }
        }
    }

    public static void computeClampBounds() {
        clampedBounds[1] = cameraPos[1] + 3;
        clampedBounds[0] = cameraPos[0] + 3;
        clampedBounds[2] = cameraPos[0] + SCREEN_WIDTH - 3;
        clampedBounds[3] = cameraPos[1] + (60 << 1) - 3;
    }

    /**
     * A speed of -1 cancels. Any other value is the effect length in frames, and updateCamera
     * divides by it. Setting shakeMode to 0 selects the shake mode.
     */
    public static void startShake(int speed) {
        if (speed == -1) {
            stopShake();
        } else {
            shaking = true;
            shakeFrame = 0;
            shakeLength = speed;
        }
        shakeMode = 0;
    }

    public static void stopShake() {
        shakeFrame = 0;
        shakeLength = 0;
        shaking = false;
        shakeMode = 0;
    }

    private static void updateEffects() {
        if (!shaking) return;
        if (shakeMode == 0) {
            // A vertical camera shake that fades out
            int sine = sinDegrees(90 * shakeFrame) >> 8;
            int shake = (((15 * (shakeLength - shakeFrame) * sine) >> 8) / shakeLength);
            cameraPos[0] += randomInRange(0, 0);
            cameraPos[1] += shake + randomInRange(-3, 3);
        } else {
            if (shakeMode == 1) {
                int offset = sinDegrees(90 + 180 * shakeFrame) >> 8;
                offset >>= 8;
                cameraPos[0] = cameraGoal[0];
                cameraPos[1] = offset + cameraGoal[1];
            }
        }
        // The effect runs shakeLength + 1 frames, with shakeFrame going from 0 to shakeLength,
        // before stopShake.
        shakeFrame++;
        if (shakeFrame > shakeLength) {
            stopShake();
        }
    }

    private static void updateCooldowns() {
        if (cooldowns[1] <= 0) {
            viewBounds[1] = 0;
            clampedBounds[1] = viewBounds[1];
        } else {
            --cooldowns[1];
        }
        if (cooldowns[0] <= 0) {
            viewBounds[0] = 0;
            clampedBounds[0] = viewBounds[0];
        } else {
            --cooldowns[0];
        }
        if (cooldowns[2] <= 0) {
            viewBounds[2] = (mapWidth << 3) - SCREEN_WIDTH - 1;
            clampedBounds[2] = ((mapWidth << 3) - 1);
        } else {
            --cooldowns[2];
        }
        if (cooldowns[3] <= 0) {
            viewBounds[3] = (mapHeight << 3) - (60 << 1) - 1;
            clampedBounds[3] = (mapHeight << 3) - 1;
        } else {
            --cooldowns[3];
        }
    }

    private static void updateCameraTarget() {
        int sumX = 0;
        int sumY = 0;
        int targetCount = 0;
        for (int i = 0; i < Actor.count; i++) {
            Actor actor = Actor.actors[i];
            if (actor.hp <= 0) continue;
            if ((!(maxDistX < abs(Actor.hero.position[0] - actor.position[0]))) && (!(maxDistY < abs(Actor.hero.position[1] - actor.position[1])))) {
                if (((actor.kind != 1) && (actor.kind != 8 || actor.hp >= 100)) && (actor.type != 9 || actor.hp >= 100)) {
                    continue;
                }
                if (actor.hasFlag(0x80)) {
                    int[] diff = differenceVector2(Actor.hero.position, actor.position);
                    if ((magnitude2D(diff) >> 8) < 120) {
                        if (abs(diff[0] >> 8) < (SCREEN_WIDTH * cullRadius / 100) && abs(diff[1] >> 8) < ((60 << 1) * cullRadius / 100)) {
                            int actorX = actor.position[0] >> 8;
                            int actorY = actor.position[1] >> 8;
                            // heroOnFlaggedTile chooses which actors count. With it false, actors
                            // standing on a tile flagged 0x20 that lack their own 0x10 flag are
                            // excluded; with it true, only those actors are included.
                            if (hasFlagAt(actorX, actorY, 0x20) && !actor.hasFlag(0x10) ? heroOnFlaggedTile : !heroOnFlaggedTile) {
                                sumX += actorX;
                                sumY += actorY;
                                targetCount++;
                            }
                        }
                    }
                }
            }
        }

        if (Actor.hero.grabbed != null) {
            if (Actor.hero.grabbed.paused) {
                sumX += Actor.hero.grabbed.position[0] >> 8;
                sumY += Actor.hero.grabbed.position[1] >> 8;
                targetCount++;
            } else {
                Actor.hero.grabbed = null;
            }
        }

        if (targetCount != 0 && !Actor.hero.isAirborne()) {
            // With targets in range, the camera moves from the player toward their centre
            int centerX = sumX / targetCount;
            int centerY = sumY / targetCount;
            int playerX = Actor.hero.position[0] >> 8;
            int playerY = Actor.hero.position[1] >> 8;
            cameraGoal[0] = playerX - (playerX - centerX) * cullRadius / 100 / 2 - 65;
            cameraGoal[1] = playerY - (playerY - centerY) * cullRadius / 100 / 2 - 60;
        } else {
            // Otherwise the goal centres the view on the player
            int[] base = new int[2];
            base[0] = (Actor.hero.position[0] >> 8) - 65;
            base[1] = (Actor.hero.position[1] >> 8) - 60;

            if (Actor.hero.isAirborne()) {
                int[] offs = new int[2];
                Actor.hero.vehicle.computeOffset(offs, 8192, 0);
                for (int i = 0; i < 2; i++) {
                    cameraGoal[i] = base[i];
                    cameraGoal[i] += Actor.hero.vehicle.position[i] - offs[i] >> 8;
                }
            } else {
                int[] moveDir = (Actor.hero.state == 13) ? Actor.hero.vehicle.moveDir : Actor.hero.moveDir;

                // The camera leads in the direction the player moves
                for (int i = 0; i < 2; i++) {
                    int move = moveDir[i];
                    if (move < 0) {
                        cameraLead[i] -= 4;
                        if (cameraLead[i] < -32) {
                            cameraLead[i] = -32;
                        }
                    } else {
                        if (move > 0) {
                            cameraLead[i] += 4;
                            if (cameraLead[i] > 32) {
                                cameraLead[i] = 32;
                            }
                        } else {
                            if (moveDir[(i + 1) % 2] != 0) {
                                if (cameraLead[i] > 0) {
                                    --cameraLead[i];
                                } else {
                                    if (cameraLead[i] < 0) {
                                        ++cameraLead[i];
                                    }
                                }
                            }
                        }
                    }
                    cameraGoal[i] = base[i] + cameraLead[i];
                }

                if (moveDir[0] == 0 && moveDir[1] == 0) {
                    int dx = cameraPos[0] + 65 - (Actor.hero.position[0] >> 8);
                    int dy = cameraPos[1] + 60 - (Actor.hero.position[1] >> 8);
                    int absDx = abs(dx);
                    int absDy = abs(dy);

                    // While the player stands still, the camera keeps following for cameraFollowFrames
                    // frames. After that it holds as long as the player is within 40 px of the
                    // view centre; otherwise a new 10-frame follow starts. Any movement cancels
                    // the countdown.
                    if (cameraFollowFrames > 0) {
                        --cameraFollowFrames;
                    } else {
                        // While the player stands near the centre, the camera stays where it is
                        if (absDx < 40 && absDy < 40) {
                            cameraGoal[0] = cameraPos[0];
                            cameraGoal[1] = cameraPos[1];
                            return;
                        }
                        cameraFollowFrames = 10;
                    }
                } else {
                    cameraFollowFrames = 0;
                }
            }
        }

        // The camera's corner is kept within the level's bounds
        if (cameraGoal[0] < viewBounds[0]) {
            cameraGoal[0] = (viewBounds[0]);
        } else {
            if (cameraGoal[0] > viewBounds[2]) {
                cameraGoal[0] = (viewBounds[2]);
            }
        }
        if (cameraGoal[1] < viewBounds[1]) {
            cameraGoal[1] = (viewBounds[1]);
            return;
        }
        if (cameraGoal[1] > viewBounds[3]) {
            cameraGoal[1] = (viewBounds[3]);
        }
    }

    /**
     * Returns this frame's camera step along one axis, at most 9 px. When the player's lead, as a
     * percentage of the view size, exceeds 90 in the direction of travel, the step is the whole
     * gap up to 9 px. The full 9 px is also used when the gap is 18 px or more. Otherwise the step
     * is half the gap rounded toward zero, so a gap of 7 gives 3 and a gap of 1 gives 0.
     */
    private static int clampStep(int gap, int cameraStep, int leadPercent) {
        int sign = (gap > 0 ? 1 : (gap == 0 ? 0 : -1));
        if (leadPercent * sign > 90) {
            if ((gap * sign < 9)) {
                cameraStep = gap;
            } else {
                cameraStep = 9 * sign;
            }
        } else if ((gap * sign >= 18)) {
            cameraStep = 9 * sign;
        } else {
            cameraStep = (gap * sign / 2) * sign;
        }
        return cameraStep;
    }

    private static void updateCamera(boolean smooth) {
        // An axis of cameraOverride above 8 overrides the computed target on that axis.
        if (cameraOverride[0] > 8) {
            cameraGoal[0] = cameraOverride[0];
        }
        if (cameraOverride[1] > 8) {
            cameraGoal[1] = cameraOverride[1];
        }
        if (!smooth) {
            copyVector2(cameraPos, cameraGoal);
            return;
        }

        int leadX = 0;
        int leadY = 0;

        if (Actor.hero != null) {
            leadX = (((Actor.hero.position[0] >> 8) - cameraPos[0]) * 100) / SCREEN_WIDTH;
            leadY = (((Actor.hero.position[1] >> 8) - cameraPos[1]) * 100) / (60 * 2);
        }

        int gapX = cameraGoal[0] - cameraPos[0];
        int gapY = cameraGoal[1] - cameraPos[1];

        cameraMove[0] = clampStep(gapX, cameraMove[0], leadX);
        cameraMove[1] = clampStep(gapY, cameraMove[1], leadY);

        // The step keeps the direction toward the goal
        if (abs(gapX) > abs(gapY)) {
            int newY = (cameraMove[0] * gapY) / gapX;
            if ((abs(newY) < abs(cameraMove[1]))) {
                cameraMove[1] = newY;
            }
        } else {
            if (gapY != 0) {
                int newX = (cameraMove[1] * gapX) / gapY;
                if ((abs(newX) < abs(cameraMove[0]))) {
                    cameraMove[0] = newX;
                }
            }
        }
        cameraPos = sumVector2(cameraPos, cameraMove);
    }

    private static void resetScore() {
        scoreValues[0] = elapsedTime;
        scoreValues[1] = scoreValues[3] = scoreValues[2] = 0;
        copyScoreValues();
    }

    private static void copyScoreValues() {
        for (int i = 0; i <= 5; i += 1) {
            checkpointScores[i] = scoreValues[i];
        }
    }

    private static void computeScore() {
        int multiplier = (difficulty == 2 ? 3 : (difficulty == 3 ? 4 : 2));

        scoreValues[0] = elapsedTime - scoreValues[0];
        // stageTargets holds three ints per stage: a time limit followed by two medal thresholds. The
        // limit keeps 60 percent, so 90000 becomes 54000. Finishing under it scores 2000, and each
        // further 1000 time units costs 1 point, down to a floor of 0.
        int limit = stageTargets[currentStage * 3] - 40 * (stageTargets[currentStage * 3] / 100);

        if (scoreValues[0] < limit) {
            scoreValues[0] = 2000;
        } else {
            scoreValues[0] = 2000 - (scoreValues[0] - limit) / 1000;
            if (scoreValues[0] < 0) {
                scoreValues[0] = 0;
            }
        }

        scoreValues[1] *= killPoints[difficulty];
        scoreValues[2] *= retryPoints[difficulty];
        scoreValues[3] *= 500;
        scoreValues[4] = 0;

        for (int i = 0; i < 4; i++) {
            scoreValues[i] = (scoreValues[i] * multiplier) / 2;
            scoreValues[i] = scoreValues[i] / 10 * 10;
            scoreValues[4] += scoreValues[i];
        }

        if (scoreValues[4] < 0) scoreValues[4] = 0;

        // Best scores are stored 8 stages per difficulty, at currentStage + difficulty*8. Index 5
        // becomes the sum of this difficulty's best scores.
        if (scoreValues[4] > bestScores[currentStage + (difficulty << 3)]) {
            bestScores[currentStage + (difficulty << 3)] = scoreValues[4];
        }

        scoreValues[5] = 0;
        for (int i = 0; i < 8; i++) {
            scoreValues[5] += bestScores[i + (difficulty << 3)];
        }

        int medalSlotIndex = (drawCommands.length - 12) + 5;

        byte medalValue;
        char medalGlyph;

        if (scoreValues[4] > stageTargets[1 + currentStage * 3]) {
            medalValue = 2;
            medalGlyph = '2';
        } else if (scoreValues[4] > stageTargets[2 + currentStage * 3]) {
            medalValue = 1;
            medalGlyph = '1';
        } else {
            medalValue = 0;
            medalGlyph = '0';
        }

        drawCommands[medalSlotIndex] = medalValue;
        drawCommands[medalSlotIndex + 6] = medalGlyph;
    }

    private static void drawResults() {
        if (!drawPending) return;
        int commandType;
        int commandValue;

        clearScreen();

        // Each command takes 6 values: type, colour, x, y, parameter, value
        for (int i = 0; i < drawCommands.length; i += 6) {
            commandType = drawCommands[i];

            // Only when difficulty is 1, unlockedDifficulty is 1 and levelIndex is 7, drawing stops at
            // command 12 (i = 72) and message 25 is wrapped there instead.
            if (difficulty == 1 && unlockedDifficulty < 3 && levelIndex == 7 && difficulty == unlockedDifficulty && i >= 72) {
                font.palette = 1;
                font.drawWrapped(graphics, messages[25], 65, drawCommands[i + 3], 17);
                break;
            }

            switch (commandType) {
                case 1:
                    font.palette = 0;
                    font.drawString(graphics, messages[drawCommands[i + 5]], drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4]);
                    break;
                case 2:
                    int frame = drawCommands[i + 5];
                    if (frame >= 0) {
                        // Loads the sprite on first use: openSpriteBank is set to -1 first, and
                        // afterwards the library is closed and memory is collected.
                        if (sprites[drawCommands[i + 4]] == null) {
                            openSpriteBank = -1;
                            loadSprite(drawCommands[i + 4]);
                            closeLib();
                            System.gc();
                        }
                        sprites[drawCommands[i + 4]].paintFrame(graphics, frame, drawCommands[i + 2], drawCommands[i + 3], 0, 0, 0);
                    }
                    break;
                case 3:
                    font.drawString(graphics, formatNumber(scoreValues[drawCommands[i + 5]]), drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4]);
                    break;
                case 4:
                    font.palette = 1;
                    font.drawString(graphics, messages[drawCommands[i + 5]], drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4]);
                    break;
                case 5:
                    graphics.setColor(drawCommands[i + 1]);
                    graphics.drawLine(drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4], drawCommands[i + 5]);
                    break;
                case 6:
                    commandValue = drawCommands[i + 5];
                    if (commandValue == 0) {
                        if (sprites[drawCommands[i + 4]] == null) {
                            openSpriteBank = -1;
                            loadSprite(drawCommands[i + 4]);
                            closeLib();
                            System.gc();
                        }
                        drawSpriteAt(drawCommands[i + 4], graphics, stageTrack, drawCommands[i + 2], drawCommands[i + 3], 0);
                    }
                    break;
                default:
                    break;
            }
        }

        int nextOption = levelIndex == 7 ? -1 : 7;
        drawOptionLabels(9, nextOption);
        // Cleared so the results repaint only after drawScreen sets the flag again.
        drawPending = false;
    }

    private static void drawDefeatScreen() {
        clearScreen();

        switch (menuMode) {
            case 1:
                drawWalker(backgroundData, graphics, 65, 65, 0);
                drawWalker(enemySpawnX, graphics, 65, 65, 0);
                font.palette = 0;
                font.drawString(graphics, messages[70 + stageCursor], 65, 4, 17);
                break;
            case 3:
                font.palette = 0;
                font.drawString(graphics, messages[70 + stageCursor], 65, 4, 17);

                int textX = (SCREEN_WIDTH - font.textWidth(messages[defeatMenuItems[0]]) >> 1) + 5 + 2;

                for (int row = 0; row < 3; row += 1) {
                    // The rows land at y 91, 103 and 115, a steady 12 px apart.
                    int y = 90 + 1 + row * 12;
                    if ((menuCursor == row)) {
                        font.drawString(graphics, "\u0080", textX - 5, y, 20);
                    }

                    font.drawString(graphics, messages[defeatMenuItems[row]], textX, y, 20);
                }

                drawWalker(backgroundData, graphics, 65, 65, 0);
                drawWalker(enemySpawnX, graphics, 65, 65, 0);

                drawOptionLabels(1, -1);
                break;
            default:
                break;
        }

        stepWalker(enemySpawnX);
        stepWalker(backgroundData);
    }

    private static void advanceStage() {
        // currentStage wraps modulo 8. furthestStage records the highest stage reached and is capped at 7
        // because it is updated before the wrap. unlockedStages stays at least currentStage + 1.
        ++currentStage;
        if (furthestStage < currentStage) {
            furthestStage = currentStage;
        }

        if (furthestStage >= 8) {
            furthestStage = 7;
        }

        currentStage = (currentStage % 8);

        if (unlockedStages <= currentStage) {
            unlockedStages = currentStage + 1;
        }

        // Reaching a track whose entry is 8 or more wraps back to track 0 and, on difficulty 1,
        // raises unlockedDifficulty to 3.
        if (++stageCursor >= trackStarts[stageTrack + 1]) {
            ++stageTrack;

            if (trackStarts[stageTrack] >= 8) {
                if ((unlockedDifficulty < 3 && difficulty == 1)) {
                    unlockedDifficulty = 3;
                }
                stageTrack = 0;
            }
        }

        if (stageCursor >= 8) {
            stageCursor = 0;
        }

        levelIndex = (stageCursor);
    }

    private static void drawScreen() {
        if (bonusTimer > 0) {
            clearScreen();
            if (tasksActive) {
                for (int group = 0; group < 3; group += 1) {
                    if (taskActors[group] != null) {
                        for (int slot = 99; slot >= 0; slot--) {
                            if (taskActors[group][slot] != null) {
                                taskActors[group][slot].draw();
                            }
                        }
                    }
                }
            }

            font.palette = 1;
            font.drawString(graphics, messages[121], 65, 10, 17);
            font.palette = 0;
            // Centres difficulty + 1 icons spaced 20 px apart; difficulty 2 places them at x 45,
            // 65 and 85.
            int x = (SCREEN_WIDTH - 20 * difficulty) / 2;

            for (int i = 0; i <= difficulty; i++) {
                sprites[4].paintFrame(graphics, 66, x, 28, 0, 0, 0);
                x += 20;
            }

            font.drawWrapped(graphics, messages[113], 65, 45, 17);
            font.palette = 1;
            font.drawString(graphics, new StringBuffer().append("\"").append(messages[120]).append("\"").toString(), 65, 117, 17);

            drawOptionLabels(9, -1);
            return;
        }

        // When letterboxHeight exceeds 60 and menuCursor is past 12, the results are drawn instead.
        if (menuCursor > (3 << 2) && letterboxHeight > 60) {
            drawResults();
            return;
        }

        // Black bars at the top and bottom of the screen
        if (letterboxHeight > 0) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, letterboxHeight);
            graphics.fillRect(0, SCREEN_HEIGHT - letterboxHeight, SCREEN_WIDTH, letterboxHeight);
        }

        if (menuCursor > 4 && sprites[47] != null) {
            sprites[47].drawFrame(graphics, 12, menuCursor - 4 >> 1,
                    65, 65, 0, 0, 0);
        }

        drawPending = true;
    }

    private static void drawPauseMenu() {
        int top = 65 - pauseMenuItems.length * 12 / 2 + 2;
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        for (int i = 0; i < pauseMenuItems.length; i++) {
            if (menuCursor == i) {
                font.palette = 3;
            } else {
                font.palette = 1;
            }

            // Item 32 is drawn as a label and value centred as one block with a 6 px gap. The
            // value is message 34 when channel 1 is on and 35 otherwise, and the arrows appear
            // only on the selected row.
            if (32 == pauseMenuItems[i]) {
                String label = messages[32];
                String value = messages[(channelEnabled[1] ? 34 : 35)];
                int valueWidth = font.textWidth(value);
                int labelWidth = font.textWidth(label);
                int center = (SCREEN_WIDTH - labelWidth - valueWidth - 6) / 2 + labelWidth;
                int arrowOffset = valueWidth + 12 - 2;
                if ((menuCursor == i)) {
                    font.paintModuleFrame(graphics, 0, 95, center + 5 - 3, top + i * 12 - 1, 0, 0, 0);

                    font.paintModuleFrame(graphics, 0, 96, center + 5 + arrowOffset, top + i * 12 - 1, 0, 0, 0);
                }

                font.drawString(graphics, label, center - 5 - labelWidth, top + i * 12, 20);
                font.drawString(graphics, value, center + 5 + 6, top + i * 12, 20);

            } else {
                font.drawString(graphics, messages[pauseMenuItems[i]], 65, top + i * 12, 17);
            }
        }

        drawOptionLabels(10, -1);
    }

    private static void shuffleOrder() {
        shuffledOrder = new int[3];
        for (int i = 0; i < 3; i++) {
            shuffledOrder[i] = (i);
        }

        for (int i = 0; i < 3; i++) {
            int first = randomIndex();
            int second = randomIndex();
            while (first == second) {
                second = randomIndex();
            }

            int swap = shuffledOrder[first];
            shuffledOrder[first] = shuffledOrder[second];
            shuffledOrder[second] = swap;
        }
    }

    public static final void showMessage(String text, boolean atPlayer) {
        if (text.charAt(0) == '\n') {
            startText(text.substring(1));
            return;
        }

        int x;
        int y;

        if (atPlayer) {
            int actorX = Actor.hero.position[0] >> 8;
            int actorY = Actor.hero.lastPos[1] >> 8;
            x = actorX - cameraPos[0];
            y = actorY - cameraPos[1];
        } else {
            x = 65;
            y = 0;
        }

        showMessageAt(text, x, y);
    }

    private static void showMessageAt(String text, int x, int y) {
        hintText = font.wrapText(text, 110);
        hintArgs[0] = x;
        hintArgs[1] = y;

        hintArgs[2] = 3;
        hintArgs[3] = 16;
        // How long it shows depends on the text's length
        hintArgs[4] = 100 + (10 + text.length() / 2);
    }
    private static void drawPrimitives(Graphics g, int[] primitives, int xOffset, int yOffset, int xHigh, int yHigh) {
        int[] coords = new int[4];
        for (int i = 0; i < primitives.length; i += 7) {
            for (int j = 0; j < 4; ++j) {
                coords[j] = primitives[1 + i + j];
                int flipMode;
                if ((flipMode = primitives[6 + i] >> (j << 2) & 0xf) == 0) {
                    coords[j] += xOffset;
                } else if (flipMode == 1) {
                    // Mirrors about (xOffset + xHigh) / 2; with 2 and 125, 10 becomes 117.
                    coords[j] = xOffset + xHigh - coords[j];
                } else if (flipMode == 2) {
                    coords[j] += yOffset;
                } else if (flipMode == 4) {
                    coords[j] = yOffset + yHigh - coords[j];
                }
            }
            g.setColor(primitives[5 + i]);
            switch (primitives[0 + i]) {
            case 0:
                g.drawLine(coords[0], coords[1], coords[2], coords[3]);
                break;
            case 1:
                g.fillRect(coords[0], coords[1], coords[2] - coords[0] + 1, coords[3] - coords[1] + 1);
                break;
            }
        }
    }
    public static void captureState() {
        savedState =  new int[5 + Actor.actors.length / 16 + 1];
        savedState[0] = Actor.hero.position[0];
        savedState[1] = Actor.hero.position[1];
        savedState[2] = 0;
        savedState[3] = 0;
        savedState[4] = -1;
        // The vehicle ridden (state 13) is kept by its actor index; otherwise -1 is stored.
        if (Actor.hero.state == 13) {
            savedState[4] = Actor.hero.vehicle.index;
        }
        if (Actor.hero.itemSlot != null) {
            if (Actor.hero.itemSlot[0] == 4) {
                savedState[2] = Actor.hero.itemSlot[1];
                savedState[3] = Actor.hero.weaponSlot[1];
            } else {
                savedState[3] = Actor.hero.itemSlot[1];
                savedState[2] = Actor.hero.weaponSlot[1];
            }
            savedWeaponKind = Actor.hero.weaponSlot[0];
        }
        for (int i = 0; i < Actor.actors.length; ++i) {
            int wordIndex = 5 + i / 16;
            int bitShift = (i << 1) % 32;
            Actor actor;
            if ((actor = Actor.actors[i]) != null) {
                if (actor.flags != 0) {
                    savedState[wordIndex] |= 1 << bitShift;
                }
                if (actor.alive) {
                    savedState[wordIndex] |= 2 << bitShift;
                }
            }
        }
        savedArrays =  new int[60][];
        savedActorInfo =  new int[150];
        for (int i = 0; i < 30; ++i) {
            savedActorInfo[i * 5] = -1;
        }
        int savedCount = 0;
        for (int i = 0; i < Actor.actors.length; ++i) {
            Actor actor;
            if ((actor = Actor.actors[i]) != null && actor.kind == 107 && actor.alive) {
                if ( actor.bounds[7] != -1 ) {
                    savedArrays[savedCount << 1] = copyArray(actor.bounds);
                    savedArrays[(savedCount << 1) + 1] = copyArray(actor.home);
                    savedActorInfo[savedCount * 5] = i;
                    savedActorInfo[savedCount * 5 + 3] = actor.position[0];
                    savedActorInfo[savedCount * 5 + 4] = actor.position[1];
                    savedActorInfo[savedCount * 5 + 1] = actor.state;
                    savedActorInfo[savedCount * 5 + 2] = actor.stateTimer;
                    ++savedCount;
                }
            }
        }
        copyScoreValues();
    }

    private static int[] copyArray(int[] source) {
        int[] copy;
        copyInto(copy = new int[source.length], source);
        return copy;
    }

    /**
     * Copies source.length entries, so target must be at least as long as source.
     */
    private static void copyInto(int[] target, int[] source) {
        for (int i = 0; i < source.length; ++i) {
            target[i] = source[i];
        }
    }
    private static void restoreState(int[] state) {
        if ( state == null) {
            savedArrays = null;
        }
        if (savedArrays != null) {
            int actorIndex;
            for (int i = 0; i < 30 && (actorIndex = savedActorInfo[i * 5]) >= 0; ++i) {
                Actor actor;
                if ((actor = Actor.actors[actorIndex]) != null) {
                    copyInto(actor.bounds, savedArrays[i << 1]);
                    copyInto(actor.home, savedArrays[(i << 1) + 1]);
                    actor.position[0] = savedActorInfo[i * 5 + 3];
                    actor.position[1] = savedActorInfo[i * 5 + 4];
                    actor.state = savedActorInfo[i * 5 + 1];
                    actor.stateTimer = savedActorInfo[i * 5 + 2];
                }
            }
        }
    }
    private static boolean hasFlag(int index, int flag) {
        return (savedState[ 5 + index / 16] >> (index << 1) % 32 & flag) != 0;
    }
    private static void forceMapRedraw() {
        scrollTileX = -1;
        scrollTileY = -1;
        scrollX = -1;
        scrollY = -1;
    }
    static void scrollTo(int id, int cx, int cy) {

        int nx0;
        int ny0;
        int ox0;
        int oy0;
        int nx1;
        int ny1;
        int ox1;
        int oy1;
        int newTileX = cx / 8;
        int newTileY = cy / 8;
        int oldTileX = scrollX / 8;
        int oldTileY = scrollY / 8;
        if (newTileX == scrollTileX && newTileY == scrollTileY) {
            scrollX = cx;
            scrollY = cy;
            return;
        }
        // A move of less than one view in both axes leaves most buffered tiles valid. Larger
        // jumps, or the first call after forceMapRedraw, redraw everything.
        if ((scrollTileX != -1 || scrollTileY != -1) && abs(newTileX - oldTileX) < viewColumns && abs(newTileY - oldTileY) < viewRows) {
            // redraw only the newly exposed column strip and row strip
            nx0 = ((cx >= scrollX) ? oldTileX : newTileX);
            ny0 = ((cy >= scrollY) ? oldTileY : newTileY);
            ox0 = (newTileX + oldTileX - nx0);
            oy0 = (newTileY + oldTileY - ny0);
            if (scrollX < cx) {
                nx1 = nx0 + viewColumns;
            } else {
                nx1 = nx0;
            }
            ox1 = (ox0 + (nx1 - nx0));
            if (nx1 == ox1) {
                if (cx > scrollX) {
                    --nx1;
                } else if (cx < scrollX) {
                    ++ox1;
                }
            }
            if (scrollY <= cy) {
                ny1 = oy0;
            } else {
                ny1 = ny0;
            }
            oy1 = (ny1 + viewRows);
            renderRegion(nx1, ny1, ox1, oy1);
            nx1 = ox0;
            ox1 = nx0 + viewColumns;
            if (scrollY < cy) {
                ny0 = ny0 + viewRows;
            }
            if (scrollY < cy) {
                oy0 = oy0 + viewRows;
            }
            if (ny0 == oy0) {
                if (cy > scrollY) {
                    --ny0;
                } else if (cy < scrollY) {
                    ++oy0;
                }
            }
            renderRegion(nx1, ny0, ox1, oy0);
        } else {
            renderRegion(newTileX, newTileY, newTileX + viewColumns, newTileY + viewRows);
        }
        scrollTileX = newTileX;
        scrollTileY = newTileY;
        scrollX = cx;
        scrollY = cy;
    }
    private static void renderRegion(int x0, int y0, int x1, int y1) {
        if (x0 == x1 || y0 == y1) {
            return;
        }
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        for (; x0 < x1; x0++) {
            for (int y = y0; y < y1; y++) {
                int index = x0 + y * mapWidth;
                // The buffer wraps. With bufferWidth 128, tile 45 (pixel 360) lands at x 104.
                int drawX = (x0 << 3) % bufferWidth;
                int drawY = (y << 3) % bufferHeight;
                // draw every layer, leaving out layer 1 while it is hidden
                for (int layer = 0; layer < layerCount; layer++) {
                    if (!heroOnFlaggedTile || layer != 1) {
                        drawTile(bufferGraphics, index, drawX, drawY, layer);
                    }
                }
            }
        }
    }
    static void drawMap(Graphics g, int x, int y) {
        int cx = cameraPos[0];
        int cy = cameraPos[1];
        scrollTo(0, cx, cy);
        // The wrapped buffer is shown as four quadrants. With bufferWidth 128 and cx 200, xOff is
        // 72. The west part is 56 wide and shows buffer columns 72..127; the east part is 72 wide
        // and shows columns 0..71.
        int xOff = cx % bufferWidth;
        int yOff = cy % bufferHeight;

        int xWestWidth = bufferWidth - xOff;
        int xEastWidth = bufferWidth - xWestWidth;
        int yNorthHeight = bufferHeight - yOff;
        int ySouthHeight = bufferHeight - yNorthHeight;

        drawImageClipped(g, bufferImage, x, y, xWestWidth, yNorthHeight, x - xOff, y - yOff);
        drawImageClipped(g, bufferImage, x + xWestWidth, y, xEastWidth, yNorthHeight, x + xWestWidth, y - yOff);
        drawImageClipped(g, bufferImage, x, y + yNorthHeight, xWestWidth, ySouthHeight, x - xOff, y + yNorthHeight);
        drawImageClipped(g, bufferImage, x + xWestWidth, y + yNorthHeight, xEastWidth, ySouthHeight, x + xWestWidth, y + yNorthHeight);
    }
    /**
     * Clamps the target rectangle to the screen (viewWidth by viewHeight) and skips it when
     * nothing is left.
     */
    private static void drawImageClipped(Graphics g, Image image, int drawX, int drawY, int drawW, int drawH, int imgX, int imgY) {
        if (drawX < 0) {
            drawW += drawX;
            drawX = 0;
        }
        if (drawY < 0) {
            drawH += drawY;
            drawY = 0;
        }
        if (drawX + drawW > viewWidth) {
            drawW = viewWidth - drawX;
        }
        if (drawY + drawH > viewHeight) {
            drawH = viewHeight - drawY;
        }
        if (drawW <= 0 || drawH <= 0) {
            return;
        }
        if (drawY + drawH < 0) {
            return;
        }
        if (drawY < 0) {
            g.setClip(drawX, 0, drawW, drawH);
        } else {
            g.setClip(drawX, drawY, drawW, drawH);
        }
        g.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
    }

   /**
    * Runs one frame: one-time work flagged by resumePending, then key bookkeeping, then the handler
    * for gameState, then a repaint and a wait until frameInterval ms have passed since the frame
    * began. When gameState is -1, the frame is skipped, settings are saved and the MIDlet is
    * destroyed.
    */
   public final void run() {
      frameTime = System.currentTimeMillis();
      if (gameState != -1) {
         if (paused) {
            try {
               Thread.sleep(10L);
            } catch (Exception e) {
            }
         }

         if (resumePending) {
            stepBack = true;
            if (levelLoading) {
               loadLevelScreen();
            }

            if (gameState == 1) {
               releaseLevel(true);
               changeGameState(1);
               pausedSound = -1;
            } else {
               if (gameState == 4) {
                  selectedTab = 2;
                  letterboxHeight = 65;
               }

               if (Config.respawnTimer > 0) {
                  --Config.respawnTimer;
               }

               if (pausedSound >= 0) {
                  // up to two attempts to get the pending sound playing
                  for(int i = 0; i < 2; ++i) {
                     try {
                        playSound(pausedSound, 1, true, 0);
                        Thread.sleep(10L);
                        if (isSoundPlaying()) {
                           break;
                        }

                        Thread.sleep(50L);
                        if (isSoundPlaying()) {
                           break;
                        }

                        stopSound();
                     } catch (Exception e) {
                        stopSound();
                        System.gc();
                     }
                  }
               }

               pausedSound = -1;
            }

            clearKeys();
            resumePending = false;
         }

         try {
            ++frameCounter;
            if (inputBlockFrames > 0) {
               --inputBlockFrames;
            }

            // This order matters. The bits gathered in newPresses become this frame's keys, are
            // added to keysHeld, and the bits in newReleases are removed before both gatherers are
            // zeroed. Example: keysHeld 4, newPresses 16, newReleases 4 gives keysHeld 16 and keysPressed
            // 16.
            keysPressed = newPresses;
            keysHeld |= newPresses;
            keysHeld &= ~newReleases;
            newReleases = 0;
            newPresses = 0;
            // cheat code entry: key 524288 starts a new sequence of up to five keys
            if (isPressed(524288)) {
               cheatKeyCount = 0;
               cheatKeys[cheatKeyCount] = 524288;
               cheatKeyCount = 1;
            } else if (isPressed(-1) && cheatKeyCount < 5) {
               cheatKeys[cheatKeyCount] = keysPressed;
               ++cheatKeyCount;

               for(int k = 0; k < cheatCodes.length; ++k) {
                  if (cheatCodes[k].length == cheatKeyCount) {
                     boolean isMatch = true;

                     for(int n = 0; n < cheatKeyCount; ++n) {
                        if (cheatCodes[k][n] != cheatKeys[n]) {
                           isMatch = false;
                           break;
                        }
                     }

                     // A match toggles bit k of cheatFlags, so k must stay below 32. Turning code
                     // 0 off clears every bit. Bits 16 and 32 are acted on at once and cleared, so
                     // they never stay set.
                     if (isMatch) {
                        cheatNoticeTimer = 30;
                        cheatNotice = cheatNames[k];
                        if (hasBits(cheatFlags, 1 << k)) {
                           cheatFlags &= ~(1 << k);
                           if (k == 0) {
                              cheatFlags = 0;
                           }

                           cheatNotice = "Close " + cheatNotice;
                        } else {
                           cheatFlags |= 1 << k;
                           cheatNotice = "Open " + cheatNotice;
                        }

                        if ((cheatFlags & 16) != 0) {
                           selectedTab = 0;
                           beginPlay();
                           cheatFlags &= -17;
                        } else if ((cheatFlags & 32) != 0) {
                           unlockedStages = 8;
                           furthestStage = 7;
                           cheatFlags &= -33;
                        }
                     }
                  }

                  if (!hasBits(cheatFlags, 1)) {
                     break;
                  }
               }
            }

            switch(gameState) {
            case 0:
               loadStep();
               break;
            case 1:
               if (menuCursor < 100) {
                  processLoadStep(levelIndex);
               } else if (menuCursor >= 100) {
                  hero = null;
                  frameInterval = 100;
                  releaseImage(44);
                  if (sprites[45] != null) {
                     releaseImage(45);
                     menuFont = null;
                  }

                  releaseImage(47);
                  remapTiles();
                  viewWidth = SCREEN_WIDTH;
                  viewHeight = 120;
                  bufferWidth = 144;
                  bufferHeight = 128;
                  viewColumns = 18;
                  viewRows = 16;
                  bufferImage = Image.createImage(bufferWidth, bufferHeight);
                  bufferGraphics = bufferImage.getGraphics();
                  forceMapRedraw();
                  startLevel(2);
                  Actor.mapWidth = mapWidth;
                  Actor.mapHeight = mapHeight;
                  Actor.tileWidth = 8;
                  Actor.tileHeight = 8;
                  Actor.collisionMap = collisionMap;
                  Actor.entityX = new short[202];
                  Actor.entityY = new short[202];
                  Actor.entityType = new short[202];
                  Actor.entityState = new short[202];
                  Actor.entityFlags = new short[202];
                  Actor.cellX = new short[1200];
                  Actor.cellY = new short[1200];
                  Actor.cellValue = new short[1200];
                  Actor.cellType = new byte[1200];
                  Actor.initTables();
                  System.gc();
                  stopSound();
               }

               ++menuCursor;
               break;
            case 2:
               if (sceneMode == 1) {
                  inputLocked = false;
               } else {
                  inputLocked = true;
                  if (levelIndex <= 1) {
                     currentText = null;
                  }
               }

               if (sceneMode == 1 && (isPressed(81952) || currentText != null && isPressed(-1))) {
                  inputLocked = true;
                  flushAllTasks();
                  clearKeys();
                  sceneMode = 0;
                  setCameraMode(0);
                  centerCameraOnPlayer();
                  currentText = null;
                  frameSkip = 1;
                  break;
               }

               // Pausing is allowed only once letterboxHeight has fallen to 0 or below. resumeState
               // keeps the state that menu item 0 in state 5 returns to.
               if (isPressed(32768) && letterboxHeight <= 0) {
                  resumeState = gameState;
                  changeGameState(5);
                  stopSound();
               }

               if (gameState != 5) {
                  updateGame();
               }

               // letterboxHeight moves in steps of 5: towards 0 when sceneMode is 0, otherwise into
               // the range 15 to 20. From 65 it takes 13 frames to reach 0. From 0 it stops at 15,
               // and from 25 it stops at 20.
               if (sceneMode == 0) {
                  if (letterboxHeight > 0) {
                     letterboxHeight -= 5;
                  }
               } else if (letterboxHeight < 15) {
                  letterboxHeight += 5;
               } else if (letterboxHeight > 20) {
                  letterboxHeight -= 5;
               }

               switch(cameraMode) {
               case 0:
                  Actor.updateActors();
                  updateCameraTarget();
                  updateCamera(true);
                  updateEffects();
                  break;
               case 1:
                  // ease the scroll position towards its target over the remaining steps
                  if (cameraGlideSteps > 0) {
                     camX = ((cameraGlideSteps - 1) * camX + cameraGoalX) / cameraGlideSteps;
                     camY = ((cameraGlideSteps - 1) * camY + cameraGoalY) / cameraGlideSteps;
                     --cameraGlideSteps;
                  }

                  cameraGoal[0] = camX >> 8;
                  cameraGoal[1] = camY >> 8;
                  updateCamera(false);
                  Actor.updateActors();
                  updateEffects();
                  break;
               case 4:
                  cameraGoal[0] = (cameraTarget.position[0] >> 8) - SCREEN_WIDTH + 20;
                  cameraGoal[1] = (cameraTarget.position[1] >> 8) - 60;
                  if (cameraGoal[0] < viewBounds[0]) {
                     cameraGoal[0] = viewBounds[0];
                  } else if (cameraGoal[0] > viewBounds[2]) {
                     cameraGoal[0] = viewBounds[2];
                  }

                  if (cameraGoal[1] < viewBounds[1]) {
                     cameraGoal[1] = viewBounds[1];
                  } else if (cameraGoal[1] > viewBounds[3]) {
                     cameraGoal[1] = viewBounds[3];
                  }

                  Actor.updateActors();
                  updateCamera(true);
                  updateEffects();
                  break;
               case 5:
                  updateCamera(false);
                  Actor.updateActors();
                  updateEffects();
                  break;
               default:
                  break;
               }

               if (cameraPos[0] <= 0) {
                  cameraPos[0] = 0;
               } else if (cameraPos[0] > (mapWidth << 3) - SCREEN_WIDTH) {
                  cameraPos[0] = (mapWidth << 3) - SCREEN_WIDTH;
               }

               if (cameraPos[1] <= 0) {
                  cameraPos[1] = 0;
               } else if (cameraPos[1] > (mapHeight << 3) - 120) {
                  cameraPos[1] = (mapHeight << 3) - 120;
               }

               // Until key promptKeyMask is pressed once, a single spawned actor is kept on the
               // player. promptKeyPressed is never cleared here, so after that press the actor is
               // removed. promptMarkerActor -1 means none has been spawned.
               if (keyPromptActive) {
                  if (isPressed(promptKeyMask)) {
                     promptKeyPressed = true;
                  }

                  if (!promptKeyPressed) {
                     if (promptMarkerActor == -1) {
                        int spawnId = 10 + promptKeyIndex;
                        promptMarkerActor = Actor.spawn(promptMarker, 0, null, spawnId, 10000);
                        Actor.actors[promptMarkerActor].addFlags(4096);
                     } else if (Actor.actors != null && Actor.actors[promptMarkerActor] != null) {
                        Actor.actors[promptMarkerActor].position[0] = Actor.hero.position[0];
                        Actor.actors[promptMarkerActor].position[1] = Actor.hero.anchor[1];
                     }
                  } else if (Actor.actors != null && promptMarkerActor != -1 && Actor.actors[promptMarkerActor] != null) {
                     Actor.actors[promptMarkerActor].remove();
                  }
               }

               if (tasksActive) {
                  updateTasks();
               }

               if (Actor.hero != null && Actor.hero.state == 0) {
                  // forceMapRedraw runs only when the player moves on or off a tile with flag 32, not
                  // on every frame spent there.
                  boolean onFlaggedTile = hasBits(getTileType(Actor.hero.position), 32);
                  if (heroOnFlaggedTile != onFlaggedTile) {
                     forceMapRedraw();
                  }

                  heroOnFlaggedTile = onFlaggedTile;
               }

               Actor.updateAll();
               if (Effects.flashActive && --Effects.flashTimer <= 0) {
                  Effects.flashActive = false;
                  Effects.flashTimer = 0;
               }

               if (hintText != null) {
                  if (hintArgs[2] < 100) {
                     hintArgs[2] = 100;
                  } else if (hintArgs[2] < 150) {
                     hintArgs[2] += 2;
                  } else {
                     hintArgs[2] = hintArgs[4];
                  }

                  if (hintArgs[2] >= hintArgs[4]) {
                     hintText = null;
                  }
               }
               break;
            case 3:
               switch(menuMode) {
               case 1:
                  if (hasBits(backgroundData[4], 1)) {
                     menuMode = 3;
                     menuCursor = 0;
                     resetWalker(enemySpawnX, 40);
                     resetWalker(backgroundData, 5);
                  }

                  if (hasBits(enemySpawnX[4], 1)) {
                     resetWalker(enemySpawnX, 40);
                  }
                  break;
               case 3:
                  if (isPressed(2304)) {
                     ++menuCursor;
                  } else if (isPressed(1028)) {
                     --menuCursor;
                  }

                  menuCursor = (menuCursor + 3) % 3;
                  if (isPressed(81952)) {
                     switch(menuCursor) {
                     case 0:
                        loadLevelScreen();
                        // With no snapshot, the level restarts from resumeState. Otherwise the
                        // snapshot is restored and play resumes.
                        if (savedState == null) {
                           startLevel(resumeState);
                           break;
                        }

                        initLevel(savedState);
                        changeGameState(2);
                        break;
                     case 1:
                        hardMode = true;
                        showConfirmDialog(20, 3, 20, baseY);
                        break;
                     case 2:
                        hardMode = true;
                        showConfirmDialog(9, 3, 21, baseY);
                        break;
                     default:
                        break;
                     }

                     clearKeys();
                  }

                  saveSettings(true);
                  break;
               case 4:
                  ++backgroundOffset;
                  break;
               default:
                  break;
               }
               break;
            case 4:
               // This state is staged across frames: selectedTab climbs to 2, then letterboxHeight
               // grows past 65, then resources load while sprites[47] is absent, and only then is
               // input handled.
               if (selectedTab < 2) {
                  ++selectedTab;
                  break;
               }

               if (letterboxHeight <= 65) {
                  letterboxHeight += 5;
                  break;
               }

               if (sprites[47] == null) {
                  if (currentStage < 7) {
                     releaseLevel(true);
                  } else {
                     releaseLevel(false);
                     unloadMenu();
                     loadImageRange(0, 42);
                     scheduleTask(30, 0);
                  }

                  loadMenuSprites();
                  break;
               }

               ++menuCursor;
               if (bonusTimer > 0) {
                  updateTasks();
               }

               if (isPressed(81952)) {
                  if (levelIndex >= 7 && bonusTimer <= 0) {
                     ++bonusTimer;
                     clearKeys();
                     break;
                  }

                  saveProgress();
                  if (levelIndex == 0) {
                     endingCredits = true;
                     changeGameState(17);
                     break;
                  }

                  isOnGround = true;
                  if (cursorDirection == 0 && igeEnabled && !confirmed) {
                     if (currentStage == trackStarts[1]) {
                        nextState = 6;
                        changeGameState(28);
                     } else {
                        changeGameState(6);
                     }
                  } else {
                     changeGameState(6);
                  }

                  saveSettings(true);
                  clearKeys();
                  break;
               }

               if (bonusTimer <= 0 && isPressed(32768)) {
                  if (levelIndex != 7) {
                     saveProgress();
                     clearKeys();
                     changeGameState(9);
                  }

                  saveSettings(true);
               }
               break;
            case 5:
               drawPending = true;
               if (isPressed(2304)) {
                  ++menuCursor;
               } else if (isPressed(1028)) {
                  --menuCursor;
               }

               // Wraps at both ends of pauseMenuItems.
               if (menuCursor < 0) {
                  menuCursor = pauseMenuItems.length - 1;
               } else if (menuCursor >= pauseMenuItems.length) {
                  menuCursor = 0;
               }

               if (!isPressed(81952) && (menuCursor != 2 || !isPressed(12368))) {
                  break;
               }

               inputBlockFrames = 1;
               clearKeys();
               switch(menuCursor) {
               case 0:
                  gameState = resumeState;
                  menuCursor = 0;
                  break;
               case 1:
                  showConfirmDialog(20, 5, 20, baseY);
                  break;
               case 2:
                  channelEnabled[1] = !channelEnabled[1];
                  channelEnabled[0] = !channelEnabled[0];
                  if (channelEnabled[1]) {
                     playSound(9, 1, true, 1);
                     break;
                  }

                  stopSound();
                  break;
               case 3:
                  changeGameState(18);
                  break;
               case 4:
                  showConfirmDialog(9, 5, 21, baseY);
                  break;
               case 5:
                  showConfirmDialog(-1, 5, 22, baseY);
                  break;
               default:
                  break;
               }

               playSound(9, 1, true, 0);
               break;
            case 6:
               if (menuCursor >= 14) {
                  changeGameState(1);
                  clearKeys();
                  break;
               }

               if (menuCursor > 0) {
                  ++menuCursor;
                  break;
               }

               if (isPressed(81952)) {
                  menuCursor = 1;
                  break;
               }

               if (isPressed(32768)) {
                  if (cameraLocked) {
                     changeGameState(7);
                     break;
                  }

                  showConfirmDialog(9, 6, 21, 0);
               }
               break;
            case 7:
               handleLevelSelectInput();
               break;
            case 9:
               handleMainMenuInput();
               break;
            case 10:
               if (isPressed(-1)) {
                  changeGameState(9);
                  clearKeys();
               }
               break;
            case 13:
               systemFont.update();
               if (isPressed(81952)) {
                  setSoundEnabled(true);
                  changeGameState(10);
                  break;
               }

               if (isPressed(32768)) {
                  setSoundEnabled(false);
                  changeGameState(10);
               }
               break;
            case 14: {
               // There are unlockedDifficulty + 1 choices, so the cursor wraps within 0 to unlockedDifficulty.
               int count = unlockedDifficulty + 1;
               if (isPressed(32768)) {
                  changeGameState(9);
               } else if (isPressed(81952)) {
                  difficulty = menuCursor;
                  currentStage = 0;
                  levelIndex = stageLevels[currentStage];
                  isOnGround = true;
                  // The first time through, cursorDirection goes from 1 to 2 and state 29 is
                  // shown. Confirming in state 29 then moves on to nextState, which is 7.
                  if (cursorDirection == 1) {
                     ++cursorDirection;
                     saveSettings(true);
                     nextState = 7;
                     changeGameState(29);
                  } else {
                     changeGameState(7);
                  }

                  saveSettings(true);
                  clearKeys();
               } else if (isPressed(1028)) {
                  if (--menuCursor < 0) {
                     menuCursor = count - 1;
                  }
               } else if (isPressed(2304) && ++menuCursor >= count) {
                  menuCursor = 0;
               }

               stepWalker(cursorWalker);
               break;
            }
            case 15:
               stepWalker(cursorWalker);
               if (!isPressed(16416) && !isPressed(65536)) {
                  if (isPressed(32768)) {
                     changeGameState(9);
                     break;
                  }

                  // Keys 4112 and 8256 change the value of the current item. Item 1 cycles
                  // difficulty within 0 to unlockedDifficulty in either direction.
                  if (!isPressed(4112) && !isPressed(8256)) {
                     if (isPressed(1028)) {
                        if (--menuCursor < 0) {
                           menuCursor = 3;
                        }

                        if (!confirmed && menuCursor == 3) {
                           --menuCursor;
                        }
                        break;
                     }

                     if (isPressed(2304)) {
                        if (++menuCursor >= 4) {
                           menuCursor = 0;
                        }

                        if (!confirmed && menuCursor == 3) {
                           menuCursor = 0;
                        }
                     }
                     break;
                  }

                  switch(menuCursor) {
                  case 0:
                     channelEnabled[1] = !channelEnabled[1];
                     channelEnabled[0] = !channelEnabled[0];
                     if (channelEnabled[1]) {
                        playSound(0, 1, true, 0);
                        break;
                     }

                     stopSound();
                     break;
                  case 1:
                     if (isPressed(8256)) {
                        if (++difficulty > unlockedDifficulty) {
                           difficulty = 0;
                        }
                        break;
                     }

                     if (--difficulty < 0) {
                        difficulty = unlockedDifficulty;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               }

               switch(menuCursor) {
               case 2:
                  showConfirmDialog(27, 15, 23, 0);
                  break;
               case 3:
                  nextState = 15;
                  changeGameState(28);
                  break;
               default:
                  break;
               }
               break;
            case 16: {
               // map the key pressed this frame to the index of the key being assigned
               int keyIndex = 0;
               int key;
               switch(key = keysPressed) {
               case 4:
               case 1024:
                  keyIndex = 21;
                  break;
               case 16:
               case 4096:
                  keyIndex = 23;
                  break;
               case 32:
               case 16384:
               case 65536:
                  keyIndex = 25;
                  break;
               case 64:
               case 8192:
                  keyIndex = 24;
                  break;
               case 256:
               case 2048:
                  keyIndex = 32;
                  break;
               case 32768:
                  keyIndex = 26;
                  break;
               default:
                  if (key == 524288) {
                     keyIndex = 11;
                     break;
                  }

                  if (key >= 1 && key <= 512) {
                     keyIndex = 1 + (key - 1);
                  }
                  break;
               }

               if (Config.assignKey(keyIndex)) {
                  changeGameState(9);
                  menuMusicStarted = false;
               }
               break;
            }
            case 17:
               // The offset moves by creditsSpeed each frame. Holding keys sets the speed between
               // -4 and 3, and it drifts back to -1 when nothing is held.
               creditsY += creditsSpeed;
               if (isPressed(32768)) {
                  if (!endingCredits) {
                     creditLines = null;
                     endingCredits = false;
                     changeGameState(9);
                  }
                  break;
               }

               if (isPressed(65536)) {
                  if (endingCredits) {
                     creditLines = null;
                     clearKeys();
                     if (Config.keySetupPending) {
                        changeGameState(24);
                        break;
                     }

                     changeGameState(9);
                  }
                  break;
               }

               if (isHeld(1028)) {
                  if (creditsSpeed < 3) {
                     ++creditsSpeed;
                  }
               } else if (isHeld(2304)) {
                  if (creditsSpeed > -4) {
                     --creditsSpeed;
                  }
               } else if (creditsSpeed < -1) {
                  ++creditsSpeed;
               } else if (creditsSpeed > -1) {
                  --creditsSpeed;
               }

               // restart the scroll once all lines have passed
               if (12 * creditLines.length + creditsY <= 53) {
                  creditsY = 80;
               }
               break;
            case 18:
               if (isPressed(8256)) {
                  if (++helpPage >= helpPageIds.length) {
                     helpPage = 0;
                  }

                  drawPending = true;
                  break;
               }

               if (isPressed(4112)) {
                  if (--helpPage < 0) {
                     helpPage = helpPageIds.length - 1;
                  }

                  drawPending = true;
                  break;
               }

               if (isPressed(32768)) {
                  if (menuCursor == 5) {
                     if (!isLevelSprite(16)) {
                        sprites[16].release();
                        sprites[16] = null;
                     }

                     if (!isLevelSprite(34)) {
                        sprites[34].release();
                        sprites[34] = null;
                     }

                     if (!isLevelSprite(40)) {
                        sprites[40].release();
                        sprites[40] = null;
                     }

                     System.gc();
                     loadLevelScreen();
                  }

                  changeGameState(menuCursor);
                  drawPending = true;
               }
               break;
            case 19:
               // With dialogStyle 0, key 65536 returns to dialogConfirmState and 32768 goes to dialogCancelState.
               // Page 9 reached from state 14 also resets progress fields first.
               if (dialogStyle == 0) {
                  if (isPressed(65536)) {
                     if (dialogCancelState == 9 && dialogConfirmState == 14 && unlockedStages > 0) {
                        unlockedStages = 0;
                        levelIndex = 0;
                        furthestStage = 0;
                        stageCursor = 0;
                        stageTrack = 0;
                        hintShown = false;
                     }

                     changeGameState(dialogMessage = dialogConfirmState);
                     break;
                  }

                  if (isPressed(32768)) {
                     changeGameState(dialogMessage = dialogCancelState);
                  }
                  break;
               }

               if (isPressed(65536)) {
                  changeGameState(dialogConfirmState);
                  if (dialogConfirmState == 9) {
                     menuMusicStarted = false;
                     break;
                  }

                  if (dialogConfirmState == 20 && dialogCancelState == 3) {
                     loadLevelScreen();
                  }
                  break;
               }

               if (isPressed(32768)) {
                  changeGameState(dialogCancelState);
               }
               break;
            case 20:
               startLevel(resumeState);
               break;
            case 21:
               if (savedState == null) {
                  startLevel(resumeState);
                  break;
               }

               initLevel(savedState);
               gameState = 2;
               break;
            case 23:
               if (isPressed(32768)) {
                  changeGameState(9);
               }

               if (isPressed(4112)) {
                  if (--scoresDifficulty < 0) {
                     scoresDifficulty = 3;
                  }

                  drawPending = true;
               }

               if (isPressed(8256)) {
                  if (++scoresDifficulty >= 4) {
                     scoresDifficulty = 0;
                  }

                  drawPending = true;
               }
               break;
            case 24:
               if (isPressed(-1)) {
                  changeGameState(16);
                  clearKeys();
               }
               break;
            case 27:
               if (isPressed(81952)) {
                  changeGameState(15);
               }
               break;
            case 28:
               if (cursorDirection != 1) {
                  if (sprites[43] == null) {
                     if (cursorWalker == null) {
                        if (sprites[44] == null) {
                           loadScreenA();
                        }

                        cursorWalker = newWalker(44);
                     } else {
                        stepWalker(cursorWalker);
                     }
                  }

                  if (isPressed(81952)) {
                     switch(menuCursor) {
                     case 0: {
                        String url = null;
                        try {
                           url = ((MIDlet)midlet).getAppProperty("URL-IGE").trim();
                        } catch (Exception e) {
                        }

                        if (url != null && url.length() > 0) {
                           String fullUrl = url + "&ver=" + Config.version;
                           confirmed = false;
                           cursorDirection = 1;
                           saveSettings(true);
                           Config.nextUrl = fullUrl;
                        }
                        break;
                     }
                     case 1:
                        confirmed = true;
                        changeGameState(29);
                        break;
                     default:
                        break;
                     }
                     break;
                  }

                  if (!isPressed(1028) && !isPressed(2304)) {
                     break;
                  }

                  menuCursor = 1 - menuCursor;
               }
               break;
            case 29:
               if (isPressed(81952)) {
                  changeGameState(nextState);
                  clearKeys();
               }
               break;
            case 30:
               if (currentText != null) {
                  updateGame();
                  break;
               }

               clearKeys();
               skipBossNotice = true;
               selectedTab = 2;
               letterboxHeight = 65;
               beginPlay();
               break;
            case 31:
               // Runs one loading step per frame until menuSpritesLoaded is set, then switches to
               // stateAfterLoad.
               if (menuSpritesLoaded) {
                  changeGameState(stateAfterLoad);
                  break;
               }

               loadMenuStep(menuCursor);
               ++menuCursor;
               break;
            default:
               break;
            }

            repaint();

            // wait until the frame time has passed
            do {
               try {
                  // frameInterval is the frame length in ms, counted from the time taken at the start
                  // of run, including any one-time work. Example: 30 ms of work with frameInterval 100
                  // leaves about 70 polls of 1 ms.
                  Thread.sleep(1L);
               } catch (Exception e) {
               }
            } while(frameTime + frameInterval > System.currentTimeMillis());

            long now;
            // frameDuration receives the measured frame length, and elapsedTime adds it up. If the clock
            // has not moved, frameDuration keeps its previous value.
            if ((now = System.currentTimeMillis()) != frameTime) {
               frameDuration = (int)(now - frameTime);
               elapsedTime += frameDuration;
               frameTime = now;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         if (Config.nextUrl != null) {
            gameState = -1;
            saveSettings(true);
            GloftBIAH.midlet.destroyApp(true);
            return;
         }
      }

      Display.getDisplay(GloftBIAH.midlet).callSerially(this);
      if (gameState == -1) {
         saveSettings(true);
         GloftBIAH.midlet.destroyApp(true);
      }

   }

    /**
     * Draws the screen of the current state with the painter that state has; a state with no
     * painter of its own gets a plain screen with its text and soft-key labels.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        switch (gameState) {
            case 0:
            case 1:
            case 31:
                // The loading screens. Stage 0 of the loader goes on to stage 1 once this screen
                // could be drawn with the font that stage loads, and only after the first frame:
                // that one runs on the thread startApp starts, the later ones between paints.
                clearScreen();
                if (systemFont != null && messages != null) {
                    systemFont.palette = 1;
                    systemFont.drawString(g, messages[0], 65, 56, 17);
                    if (gameState == 0 && menuCursor == 0 && frameCounter > 1) {
                        menuCursor = 1;
                    }
                }
                g.setColor(0x00FFFFFF);
                g.drawRect(24, 76, 81, 5);
                g.fillRect(24, 76, gameState == 0 ? 16 * menuCursor : (menuCursor > 80 ? 80 : menuCursor), 5);
                break;
            case 2:
            case 30:
                paintGame();
                break;
            case 3:
                drawDefeatScreen();
                break;
            case 4:
                drawScreen();
                break;
            case 5:
                drawPauseMenu();
                break;
            case 6:
                drawPlainScreen(messages[54 + currentStage], 1, 2);
                break;
            case 7:
                drawLevelSelect(true);
                break;
            case 9:
                drawMainMenu();
                break;
            case 10:
                drawBackground();
                if (frameCounter % 10 < 5) {
                    menuFont.palette = 1;
                    menuFont.drawString(g, messages[100], 65, 90, 17);
                }
                break;
            case 13:
                drawPlainScreen(messages[8], 117, 118);
                break;
            case 14:
                drawDifficultyMenu();
                break;
            case 15:
                drawOptions();
                break;
            case 16:
                drawPlainScreen(Config.title, -1, 2);
                break;
            case 17:
                drawCredits();
                break;
            case 18:
                drawPlainScreen(messages[helpPageIds[helpPage]], -1, 2);
                break;
            case 19:
                drawPlainScreen(messages[dialogMessage], 117, 118);
                break;
            case 23:
                drawScoreboard();
                break;
            case 24:
                drawPlainScreen(messages[99], 9, -1);
                break;
            case 27:
                drawPlainScreen(messages[26], 9, -1);
                break;
            case 28:
                drawDownloadPrompt();
                break;
            case 29:
                drawPlainScreen(messages[122], 9, -1);
                break;
            default:
                break;
        }
        // a cheat code's name shows over the screen for cheatNoticeTimer frames; the screens drawn only
        // when drawPending is set are drawn anew after it
        if (cheatNoticeTimer > 0) {
            cheatNoticeTimer--;
            drawPending = true;
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            systemFont.palette = 1;
            systemFont.drawString(g, cheatNotice, 65, 60, 17);
        }
    }

    // The plain screen: the menu background, wrapped text in the middle and the soft-key labels.
    private static void drawPlainScreen(String text, int rightLabel, int leftLabel) {
        drawBackground();
        font.palette = 1;
        font.drawWrapped(graphics, font.wrapText(text, 120), 65, 50, 17);
        drawOptionLabels(rightLabel, leftLabel);
    }

    private static void clearScreen() {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * With save set, writes the settings and progress to the record store; otherwise reads them
     * back, leaving the defaults when nothing was saved yet.
     */
    static void saveSettings(boolean save) {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("GloftBIAH", true);
            if (save) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
                out.writeBoolean(channelEnabled[1]);
                out.writeByte(difficulty);
                out.writeByte(unlockedStages);
                out.writeByte(furthestStage);
                out.writeByte(unlockedDifficulty);
                out.writeByte(cursorDirection);
                out.writeBoolean(confirmed);
                out.writeBoolean(hintShown);
                for (int i = 0; i < bestScores.length; i++) {
                    out.writeInt(bestScores[i]);
                }
                byte[] record = bytes.toByteArray();
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
            } else if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                setSoundEnabled(in.readBoolean());
                difficulty = in.readByte();
                unlockedStages = in.readByte();
                furthestStage = in.readByte();
                unlockedDifficulty = in.readByte();
                cursorDirection = in.readByte();
                confirmed = in.readBoolean();
                hintShown = in.readBoolean();
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ErrorLog.log(e, "saveSettings(" + save + ")");
        }
    }

    // Erases the reached levels and best scores, then saves.
    private static void resetData() {
        unlockedStages = 0;
        furthestStage = 0;
        unlockedDifficulty = 1;
        difficulty = 1;
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        saveSettings(true);
    }

    /**
     * out += vec scaled by scale (8.8).
     */
    public static final void addScaledVector(int scale, int vec[], int out[]) {
        out[0] += (int)((long)scale * vec[0] >> 8);
        out[1] += (int)((long)scale * vec[1] >> 8);
    }

    // Loads the common sprites the menus draw: the fonts, list frame, cursor and arrows.
    private static void loadCommonSprites() {
        loadSprite(43);
        loadSprite(44);
        loadSprite(47);
    }

    private static void unloadMenu() {
        releaseImage(44);
        releaseImage(45);
        menuFont = null;
    }

    // Loads the sprites from first up to last that the level uses.
    private static void loadImageRange(int first, int last) {
        openSpriteBank = -1;
        for (int i = first; i < last; i++) {
            tryLoadSprite(i);
        }
        closeLib();
        System.gc();
    }

    // The view the actors are culled against: the 130 x 120 play area at the camera, in 8.8.
    private static void prepareFrame() {
        if (Actor.viewRect == null) {
            Actor.viewRect = new int[4];
        }
        setVector2(Actor.viewRect, cameraPos[0] << 8, cameraPos[1] << 8);
        Actor.viewRect[2] = cameraPos[0] + SCREEN_WIDTH << 8;
        Actor.viewRect[3] = cameraPos[1] + 120 << 8;
    }

    // Types the dialog on; the hero takes the keys only when no dialog is up and no scene runs.
    private static void updateGame() {
        if (!advanceText() && currentText == null && sceneMode == 0) {
            Actor.updateGame();
        }
    }

    // Leaving the results: the next stage is reached, and the progress is saved.
    private static void saveProgress() {
        advanceStage();
        saveSettings(true);
    }
}
