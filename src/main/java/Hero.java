/**
 * The hero (scene type 0, first param 1): the arrow keys walk it, stopped by blocked tiles, and
 * turn its facing (a directions8 index); fire shoots the weapon in weaponSlot {kind, count, max}
 * (5 rifle, 6 machine gun) along the facing, or boards the vehicle it touches, or leaves the one it
 * rides. itemSlot {kind, count, max} holds its items (4 grenades). States: 0 play, 1 dying (then
 * the lost-level state), 13 riding; a state a script sets (11, 17, 18) holds it until a script
 * resets it (event 0 with 4).
 */
public class Hero extends Actor {

    static Actor partner;
    // the camera's corner from the hero, per facing: the view centred 20 px ahead of it
    static int[] cameraOffsets = {-65, -80, -51, -74, -45, -60, -51, -46, -65, -40, -79, -46, -85, -60, -79, -74};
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
    static int[] pullDirection = new int[2];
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

    int countdown;
    int markerAnim = -1;
    Actor2 sprite;
    Actor grabbed;
    Bonus vehicle;
    int[] lastPos;
    int[] anchor;
    int[] itemSlot;
    int[] weaponSlot;
    Actor[] effects;

    Hero(int type, int x, int y, int[] params) {
        super(type, x, y, params);
        graphics = sprite = getSprite(0);
        hp = loopCount = params[1];
        weaponSlot = new int[] {5, params[2], params[3]};
        itemSlot = new int[] {4, params[4], 9};
        lastPos = GameCanvas.cloneVector2(position);
        anchor = GameCanvas.cloneVector2(position);
        facing = 2;
    }

    // The marker sits on the hero's bounds: no offset.
    static int markerOffsetX() {
        return 0;
    }

    static int markerOffsetY() {
        return 0;
    }

    // The short-lived actors are the hero's effects: made with the hero.
    void init() {
        if (effectSlots == null) {
            effectSlots = new Actor[30];
        }
        effects = effectSlots;
        super.init();
    }

    // After a dialog: back to play.
    void setMode(int mode) {
        if (mode == 4 && state != 1 && state != 13) {
            resetState();
        }
    }

    boolean isDone() {
        return state == 1;
    }

    boolean isAirborne() {
        return state == 13 && vehicle.mode == 1;
    }

    int[] getBounds() {
        return bounds;
    }

    // A script's sprite of kind 1 touched the hero.
    void onTouched() {
        hurt(1);
    }

    // Plays the action (an animation) facing kind (-1 keeps it), at (x, y) px (-1: where it is).
    void playAction(int action, int kind, int tag, int x, int y) {
        if (x >= 0) {
            position[0] = x << 8;
            position[1] = y << 8;
        }
        if (kind >= 0) {
            facing = (byte) kind;
        }
        setAnimation(action);
    }

    void setLife(int life) {
        hp = life < loopCount ? life : loopCount;
    }

    void setAction(int action) {
        setAnimation(action);
    }

    void clearStateFlag(int f) {
        stateFlags &= ~f;
    }

    void selectItem(int item) {
        itemSlot[0] = item;
    }

    // Stat 4 is the item count, stat 2 the weapon's; set to value, at most the slot's max; show
    // says so when the weapon is full.
    void setStat(int stat, int value, boolean show) {
        int[] slot = stat == 4 ? itemSlot : weaponSlot;
        slot[1] = value < slot[2] ? value : slot[2];
        if (show && slot == weaponSlot && slot[1] == slot[2]) {
            GameCanvas.showMessage(GameCanvas.messages[103], true);
        }
    }

    // The level is over: the hero plays that animation.
    void loadEntry(int entry, boolean flag) {
        startAnimation(entry, flag);
    }

    // The keys, once a frame while no dialog is up: arrows walk (or drive), fire acts.
    void control() {
        if (state != 0 && state != 13) {
            return;
        }
        Actor body = state == 13 ? vehicle : this;
        int dx = (GameCanvas.isKeyActive(4096 | 16) ? -1 : 0) + (GameCanvas.isKeyActive(8192 | 64) ? 1 : 0);
        int dy = (GameCanvas.isKeyActive(1024 | 4) ? -1 : 0) + (GameCanvas.isKeyActive(2048 | 256) ? 1 : 0);
        GameCanvas.copyVector2(lastPos, position);
        body.moveDir[0] = dx;
        body.moveDir[1] = dy;
        if (dx != 0 || dy != 0) {
            facing = body.facing = (byte) GameCanvas.nearestDirection16(new int[] {dx << 8, dy << 8}, new int[2]);
            int[] v = GameCanvas.directions8[facing];
            int speed = state == 13 ? vehicle.stats[0] << 8 : 3 << 8;
            body.move((int) ((long) v[0] * speed >> 8), (int) ((long) v[1] * speed >> 8));
        }
        if (GameCanvas.isPressed(16384 | 32)) {
            fire();
        }
    }

    private void fire() {
        if (state == 13) {
            resetState();
        } else if (vehicle != null && vehicle.alive && intersects(bounds, vehicle.bounds)) {
            state = 13;
            vehicle.stats[1]++;
        } else if (weaponSlot[1] <= 0) {
            GameCanvas.showMessage(GameCanvas.messages[105], true);
        } else {
            shoot(SHOT, GameCanvas.directions8[facing], 6 << 8, 20, weaponSlot[0] == 6 ? 2 : 1);
            // "Bullet Full" (cheat bit 2) keeps the weapon full
            weaponSlot[1] = (GameCanvas.musicVolume & 4) != 0 ? weaponSlot[2] : weaponSlot[1] - 1;
        }
    }

    // Loses hit points, or the vehicle it rides does; "God" (cheat bit 1) loses none. At none left
    // the hero dies: the camera holds (mode 5) and after 15 frames the level is lost.
    void hurt(int damage) {
        if ((GameCanvas.musicVolume & 2) != 0 || state == 1) {
            return;
        }
        if (state == 13) {
            vehicle.hurt(damage);
            return;
        }
        hp -= damage;
        hitTimer = 6;
        GameCanvas.startTransition(3);
        if (hp <= 0) {
            hp = 0;
            state = 1;
            stateTimer = 15;
            startAnimation(1, false);
            GameCanvas.setCameraMode(5);
        }
    }

    void updateState() {
        animate();
        if (hitTimer > 0) {
            hitTimer--;
        }
        if (state == 1 && --stateTimer == 0) {
            GameCanvas.pushState();
        } else if (state == 13) {
            GameCanvas.copyVector2(position, vehicle.position);
        }
        anchor[0] = position[0];
        anchor[1] = bounds[1];
    }

    // Inside its vehicle the hero is not drawn; nor while a script hides it (flag 0x800000).
    void draw(javax.microedition.lcdui.Graphics g, int camX, int camY) {
        if (state != 13 && !hasFlag(0x800000)) {
            super.draw(g, camX, camY);
        }
    }
}
