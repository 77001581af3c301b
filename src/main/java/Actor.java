import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

// An actor of the level; its level behaviour comes with the level-play work.
public class Actor {

    // the level's actors
    static Actor[] actorList;
    static Actor[] actors;
    static int count;
    static Actor[] drawOrder;
    static int visibleCount;
    static Actor[] pending;
    static Actor[] effectSlots;
    static Actor2[] activeSprite2;
    static String lastMessage;
    // the hero
    static Hero game;
    // the level data the actors read
    static int mapWidth;
    static int mapHeight;
    static int tileWidth;
    static int tileHeight;
    static byte[] collisionMap;
    static short[] entityX;
    static short[] entityY;
    static short[] entityType;
    static short[] entityState;
    static short[] entityFlags;
    static short[] cellX;
    static short[] cellY;
    static short[] cellValue;
    static byte[] cellType;
    static int[] viewRect;
    static InputStream resourceStream;
    static int[] cursorDirection;
    static boolean[] busy;
    static byte[][] frameData;
    static Actor invertTarget;
    static byte[][] animBytes;
    static int[] viewBounds;
    static int[] clampedBounds;
    static int[] cooldowns;
    static byte[] levelRaw;

    int index;
    int type;
    int kind;
    int flags;
    int renderFlags;
    int state;
    int stateTimer;
    int behavior;
    int palette;
    int hp;
    int loopCount;
    int lifeTime;
    int hitTimer;
    int depthOffset;
    boolean spawned;
    boolean alive;
    boolean paused;
    boolean screenFixed;
    int[] position;
    int[] velocity;
    int[] moveDir;
    int[] bounds;
    int[] params;
    int[] vars;
    int[] home;
    Actor2 graphics;

    Actor(int tag, int x, int y, int flags) {
    }

    Actor(int type, int id, int x, int y, byte facing, byte kind) {
    }

    Actor(int type, int id, int[] position, byte kind) {
    }

    Actor(int type, int x, int y, int[] params) {
    }

    // Drops the level's actors.
    static void reset() {
        actorList = null;
        actors = null;
        count = 0;
        drawOrder = null;
        visibleCount = 0;
        pending = null;
        effectSlots = null;
    }

    static void initTables() {
    }

    static void updateAll() {
    }

    static void updateActors() {
    }

    static void updateGame() {
    }

    static void flushPending() {
    }

    static void activate(int index) {
    }

    static void addActor(Actor actor) {
    }

    static void applyScene(int scene) {
    }

    static void applyStage(int stage) {
    }

    static void sendMessage(int message, Actor actor) {
    }

    static void computeDirection(int[] dir, int[] from, int[] to) {
    }

    static int countActors(Actor[] list, int kind) {
        return 0;
    }

    static int countOf(int[] slot) {
        return 0;
    }

    static int relation(int[] a, int[] b) {
        return 0;
    }

    static boolean intersects(int[] a, int[] b) {
        return false;
    }

    static boolean isValidId(int index) {
        return false;
    }

    static Actor createAt(Actor2 sprite, int[] position, int anim) {
        return null;
    }

    static int[] createPath() {
        return null;
    }

    static int spawn(int[] data, int mode, Actor owner, int id, int time) {
        return 0;
    }

    static int spawnEffect(int[] data, int mode, Actor owner, int id, int time) {
        return 0;
    }

    static void drawEffects(Actor[] effects, Graphics g, int camX, int camY) {
    }

    static Actor2 getSprite(int index) {
        return null;
    }

    void init() {
    }

    void activate() {
    }

    void remove() {
    }

    void talk() {
    }

    void updateState() {
    }

    void updatePosition() {
    }

    void updateBounds() {
    }

    void resetState() {
    }

    void setAnimation(int anim) {
    }

    void startAnimation(int anim, boolean loop) {
    }

    boolean isAnimationDone() {
        return false;
    }

    void addFlags(int f) {
    }

    void setStateFlag(int f) {
    }

    boolean hasFlag(int f) {
        return false;
    }

    boolean hasState(int s) {
        return false;
    }

    void draw(Graphics g, int camX, int camY) {
    }

    void draw() {
    }
}
