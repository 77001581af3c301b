/**
 * The hero (scene type 0, first param 1): the arrow keys walk it, stopped by blocked tiles, and
 * turn its facing (a directions8 index); fire shoots the weapon in weaponSlot {kind, count, max}
 * (5 rifle, 6 machine gun) along the facing, or boards the vehicle it touches, or leaves the one it
 * rides. itemSlot {kind, count, max} holds its items (4 grenades). States: 0 play, 1 dying (then
 * the lost-level state), 13 riding, and those a script sets: 11 pulling (event 23), 17 caught in a
 * trap (event 36), 18 a key sequence (event 40). Each holds until it is over, or until a script
 * resets the hero (event 0 with 4); keepState says the hero is in one, so a closing dialog leaves
 * it there. A countdown (event 48, ms) that runs out loses the level; once the level's end is
 * triggered (event 57) nothing hurts the hero.
 */
public class Hero extends Actor {

    static Actor partner;
    // the camera's corner from the hero, per facing: the view centred 20 px ahead of it
    static int[] cameraOffsets = {-65, -80, -51, -74, -45, -60, -51, -46, -65, -40, -79, -46, -85, -60, -79, -74};
    static boolean keepState;
    static boolean lockedControls;
    static boolean endingTriggered;
    static int clueEffectIndex;
    // the clue's marker (script event 1), {sprite, palette}; the other one while riding
    static int[] clueSprite = {16, 0};
    static int[] clueSpriteAlt = {16, 2};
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
    static int trapAnim;
    static int trapPhase;

    int countdown;
    int markerAnim = -1;
    Sprite sprite;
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
        hp = maxHp = params[1];
        weaponSlot = new int[] {5, params[2], params[3]};
        itemSlot = new int[] {4, params[4], 9};
        lastPos = GameCanvas.cloneVector2(position);
        anchor = GameCanvas.cloneVector2(position);
        facing = 2;
        endingTriggered = false;
    }

    // The marker (Bonus sets it while the hero touches a vehicle) sits on that vehicle: its offset
    // from the hero's feet to the vehicle's top centre.
    static int markerOffsetX() {
        return hero.vehicle == null ? 0 : hero.vehicle.position[0] - hero.position[0];
    }

    static int markerOffsetY() {
        return hero.vehicle == null ? 0 : hero.vehicle.bounds[1] - hero.position[1];
    }

    // The short-lived actors are the hero's effects: made with the hero.
    void init() {
        if (effectSlots == null) {
            effectSlots = new Actor[30];
        }
        effects = effectSlots;
        super.init();
    }

    // After a dialog: back to play, unless a script's state holds the hero.
    void setMode(int mode) {
        if (mode == 4 && state != 1 && state != 13 && !keepState) {
            resetState();
        }
    }

    // Back to play: what a script's state held goes, the pulled actor and the sequence's actors.
    void resetState() {
        super.resetState();
        keepState = false;
        if (grabbed != null) {
            grabbed.paused = false;
            grabbed = null;
        }
        for (int i = 0; sequenceActors != null && i < sequenceActors.length; i++) {
            sequenceActors[i].remove();
        }
        sequenceActors = null;
    }

    boolean isDead() {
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

    // Plays the action (an animation) facing newFacing (-1 keeps it), at (x, y) px (-1: where it is).
    void playAction(int action, int newFacing, int tag, int x, int y) {
        if (x >= 0) {
            position[0] = x << 8;
            position[1] = y << 8;
        }
        if (newFacing >= 0) {
            facing = (byte) newFacing;
        }
        setAnimation(action);
    }

    void setLife(int life) {
        hp = life < maxHp ? life : maxHp;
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

    // The keys, once a frame while no dialog is up: arrows walk (or drive, or pull), fire acts.
    void control() {
        int dx = (GameCanvas.isKeyActive(4096 | 16) ? -1 : 0) + (GameCanvas.isKeyActive(8192 | 64) ? 1 : 0);
        int dy = (GameCanvas.isKeyActive(1024 | 4) ? -1 : 0) + (GameCanvas.isKeyActive(2048 | 256) ? 1 : 0);
        if (state == 11) {
            pull(dx, dy);
            return;
        }
        if (state != 0 && state != 13) {
            return;
        }
        Actor body = state == 13 ? vehicle : this;
        GameCanvas.copyVector2(lastPos, position);
        body.moveDir[0] = dx;
        body.moveDir[1] = dy;
        if (dx != 0 || dy != 0) {
            facing = body.facing = (byte) GameCanvas.nearestDirection8(new int[] {dx << 8, dy << 8}, new int[2]);
            int[] v = GameCanvas.directions8[facing];
            int speed = state == 13 ? vehicle.stats[0] << 8 : 3 << 8;
            body.move((int) ((long) v[0] * speed >> 8), (int) ((long) v[1] * speed >> 8));
        }
        if (GameCanvas.isPressed(16384 | 32)) {
            fire();
        }
    }

    // Pulling: the hero holds the actor next to it (grabbed; paused, it does nothing of its own);
    // an arrow (dx, dy) away from it (against pullDirection) walks the hero back 1 px a frame and the actor
    // comes along, pullPath adding up how far. Fire lets go.
    private void pull(int dx, int dy) {
        keepState = true;
        for (int i = 0; grabbed == null && i < count; i++) {
            if (actors[i] != null && actors[i] != this && actors[i].alive && relation(position, actors[i].position) == 1) {
                grabbed = actors[i];
                grabbed.paused = true;
            }
        }
        int[] from = GameCanvas.cloneVector2(position);
        if (GameCanvas.isPressed(16384 | 32)) {
            resetState();
        } else if (dx * pullDirection[0] + dy * pullDirection[1] < 0 && move(-pullDirection[0], -pullDirection[1])) {
            int[] step = GameCanvas.differenceVector2(position, from);
            GameCanvas.addVector2(grabbed.position, step, grabbed.position);
            grabbed.updateBounds();
            GameCanvas.addVector2(pullPath, step, pullPath);
        }
    }

    // Caught in a trap: after trapDelay frames (trapTimer) the hero is thrown along
    // directions8[trapMode] at trapSpeed until it is trapRange from where it was caught
    // (trapOrigin) or a wall stops it (trapPhase 0), then back there (trapPhase 1); after
    // trapCount throws it is free.
    private void trap() {
        keepState = true;
        if (trapTimer < trapDelay) {
            trapTimer++;
            return;
        }
        int[] v = GameCanvas.directions8[trapMode];
        int sign = trapPhase == 0 ? 1 : -1;
        boolean moved = move(sign * v[0] * trapSpeed >> 8, sign * v[1] * trapSpeed >> 8);
        if (trapPhase == 0) {
            if (!moved || !GameCanvas.withinRange(position, trapOrigin, trapRange)) {
                trapPhase = 1;
            }
        } else if (!moved || GameCanvas.withinRange(position, trapOrigin, trapSpeed)) {
            trapPhase = 0;
            trapTimer = 0;
            if (--trapCount <= 0) {
                resetState();
            }
        }
    }

    // A key sequence: each digit key the script asks for (sequenceInput, event 18) finishes the
    // next of the sequence's actors, pressed before sequenceTimer (ms) runs out or the script ends
    // its time (event 18 with 10), or else hurts the hero; with the last one the sequence is over.
    private void sequence() {
        keepState = true;
        if (sequenceInput < 0) {
            return;
        }
        boolean pressed = GameCanvas.isPressed(1 << sequenceInput);
        if (!pressed && (sequenceTimer -= GameCanvas.frameDuration) > 0) {
            return;
        }
        if (!pressed) {
            hurt(1);
        }
        sequenceActors[sequenceStep++].remove();
        sequenceInput = -1;
        sequenceTimer = 0;
        if (sequenceStep == sequenceActors.length) {
            clearStateFlag(16384);
            resetState();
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
            weaponSlot[1] = (GameCanvas.cheatFlags & 4) != 0 ? weaponSlot[2] : weaponSlot[1] - 1;
        }
    }

    // Loses hit points, or the vehicle it rides does; "God" (cheat bit 1) loses none, nor does the
    // hero once the level's end is triggered. At none left the hero dies.
    void hurt(int damage) {
        if ((GameCanvas.cheatFlags & 2) != 0 || state == 1 || endingTriggered) {
            return;
        }
        if (state == 13) {
            vehicle.hurt(damage);
            return;
        }
        hp -= damage;
        hitTimer = 6;
        GameCanvas.startShake(3);
        if (hp <= 0) {
            die();
        }
    }

    // The camera holds (mode 5) and after 15 frames the level is lost.
    private void die() {
        hp = 0;
        state = 1;
        stateTimer = 15;
        startAnimation(1, false);
        GameCanvas.setCameraMode(5);
    }

    void updateState() {
        animate();
        if (hitTimer > 0) {
            hitTimer--;
        }
        // the countdown shows the time left, m:ss, every ten seconds unless a prompt is on screen;
        // when it runs out, the hero dies
        if (countdown > 0) {
            int left = countdown - GameCanvas.frameDuration;
            if (left / 10000 != countdown / 10000 && GameCanvas.hintText == null) {
                GameCanvas.showMessage(left / 60000 + ":" + left / 10000 % 6 + left / 1000 % 10, true);
            }
            if ((countdown = left) <= 0 && state != 1 && !endingTriggered) {
                countdown = 0;
                die();
            }
        }
        if (state == 1 && --stateTimer == 0) {
            GameCanvas.pushState();
        } else if (state == 13) {
            GameCanvas.copyVector2(position, vehicle.position);
        } else if (state == 17) {
            trap();
        } else if (state == 18) {
            sequence();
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
