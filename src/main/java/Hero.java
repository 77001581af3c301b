// The hero; its level behaviour comes with the level-play work.
public class Hero extends Actor {

    static Actor partner;
    static int[] cameraOffsets;
    static boolean keepState;
    static boolean lockedControls;
    static boolean endingTriggered;
    static int clewEffectIndex;
    static int[] clewSprite;
    static int[] clewSpriteAlt;
    static Actor[] sequenceActors;
    static int sequenceStep;
    static int sequenceInput;
    static int sequenceTimer;
    static int[] pullPath;
    static int[] pullDirection;
    static int[] trapOrigin;
    static int trapSpeed;
    static int trapMode;
    static int trapCount;
    static int trapRange;
    static int trapDelay;
    static int trapTimer;
    static int trapVariant;
    static int trapKind;
    static int trapPhase;

    byte facing;
    int stateFlags;
    int countdown;
    int markerAnim;
    Actor2 sprite;
    Actor grabbed;
    Bonus vehicle;
    int[] lastPos;
    int[] anchor;
    int[] itemSlot;
    int[] weaponSlot;
    int[] moveA;
    int[] moveB;
    Actor[] effects;

    Hero(int type, int x, int y, int[] params) {
        super(type, x, y, params);
    }

    static int markerOffsetX() {
        return 0;
    }

    static int markerOffsetY() {
        return 0;
    }

    void setMode(int mode) {
    }

    boolean isDone() {
        return false;
    }

    boolean isAirborne() {
        return false;
    }

    int[] getBounds() {
        return null;
    }

    void onTouched() {
    }

    void playAction(int action, int kind, int tag, int x, int y) {
    }

    void setLife(int life) {
    }

    void setAction(int action) {
    }

    void clearStateFlag(int f) {
    }

    void selectItem(int item) {
    }

    void setStat(int stat, int value, boolean show) {
    }

    void loadEntry(int entry, boolean flag) {
    }
}
