import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * An actor of the level: the hero (Hero), pick-ups and vehicles (Bonus), enemies, friends and
 * triggers from the level's scene, a script's sprites, and the shots and blasts made in play.
 * Positions are 8.8 fixed point (pixels << 8) and mark the actor's feet; bounds are the 6 x 6 px
 * box above them (left, top, right, bottom, inclusive).
 *
 * A scene record (/sence, read by GameCanvas.initLevel) is type, id, x, y, then the type's params;
 * the last param of all but the hero's is its scene: 0 there from the start, n > 0 appears with
 * script event 3 n. Types: 0 hero {1, hp, ammo, ammo max, items}; 1 pick-up (a Bonus) {100 + what
 * (0 health, 1 ammo, 2 item, 3 machine gun), amount, sprite, scene}; 2 enemy {sprite, hp, range
 * px, behavior (3 guard, 4 chase, 127 passive), task started on its death (-1 none), scene}; 3
 * trigger {task, width px, height px, scene}: starts the task when the hero touches it; 5 friend
 * {sprite, help line, scene}; 11 vehicle (a Bonus) {sprite, hp, lives, speed px, mode (0 ground,
 * 1 air), scene}; 6 trap (script event 36 reads its params) {animation, variant, mode (a
 * directions8 index), speed px, range px, delay, count, scene}.
 */
public class Actor {

    // kinds of the actors made in play; CHECKPOINT is the marker script event 8 leaves
    static final int ENEMY = 1, CHECKPOINT = 29, EFFECT = 37, DROP = 41, SHOT = 42, ENEMY_SHOT = 43, BLAST = 44;
    // a scene actor's flags are never 0: a checkpoint's snapshot keeps the actors with flags set
    static final int IN_LEVEL = 1;
    // the height shots and eyes are at: above sandbags and water (16 px), below walls
    static final int EYE = 20 << 8;

    // the level's actors: actorList by scene id, actors the active ones (a scene actor at its id)
    static Actor[] actorList;
    static Actor[] actors;
    static int count;
    static Actor[] drawOrder;
    static int visibleCount;
    // actors added during a frame; they join effectSlots at its end
    static Actor[] pending;
    // shots, blasts and other short-lived actors
    static Actor[] effectSlots;
    static String lastMessage;
    // the hero
    static Hero hero;
    // the level data, set by GameCanvas when a level is set up; initTables fills the tables: an
    // entity row a scene actor (by id: x, y in px, type, state, flags), kept as it acts, and a
    // cell row a map cell that carries flags (column, row, flags, its height class)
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

    int index = -1;
    int type;
    int kind;
    int flags;
    int renderFlags;
    int state;
    int stateTimer;
    int behavior;
    int palette;
    int hp;
    int maxHp;
    int lifeTime;
    int hitTimer;
    int depthOffset;
    boolean spawned;
    boolean alive;
    boolean paused;
    boolean screenFixed;
    byte facing;
    int stateFlags;
    int[] position;
    int[] velocity = new int[2];
    int[] moveDir = new int[2];
    int[] bounds = new int[4];
    int[] params;
    int[] vars = new int[24];
    int[] home;
    Sprite graphics;
    // the animation: its number, step and tick; still >= 0 draws that frame instead
    private int anim;
    private int still = -1;
    private int step;
    private int tick;
    private boolean loop = true;
    private boolean done;

    // A script's sprite: sprite tag at (x, y) with the script's flags.
    Actor(int tag, int x, int y, int flags) {
        this(tag, 0, new int[] {x, y}, (byte) 0);
        this.flags = flags;
    }

    Actor(int sprite, int anim, int x, int y, byte facing, byte kind) {
        this(sprite, anim, new int[] {x, y}, kind);
        this.facing = facing;
    }

    // An actor made in play: its sprite, animation, position and kind.
    Actor(int sprite, int anim, int[] position, byte kind) {
        this.position = GameCanvas.cloneVector2(position);
        home = GameCanvas.cloneVector2(position);
        graphics = getSprite(sprite);
        this.anim = anim;
        this.kind = kind;
        alive = true;
        spawned = true;
        updateBounds();
    }

    // An actor of the level's scene, its params as the class comment says.
    Actor(int type, int x, int y, int[] params) {
        this(0, 0, new int[] {x, y}, (byte) 0);
        this.type = type;
        this.params = params;
        flags = IN_LEVEL;
        spawned = params[params.length - 1] == 0;
        graphics = type == 2 || type == 5 ? getSprite(params[0]) : null;
        if (type == 2) {
            hp = maxHp = params[1];
            behavior = params[3];
            kind = ENEMY;
            palette = 2;
            facing = 6;
            vars[4] = facing;
        } else if (type == 5) {
            palette = 1;
        }
        updateBounds();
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

    // Fills the entity rows from the scene's actors and the cell rows from the map.
    static void initTables() {
        for (int i = 0; i < actorList.length && i < entityX.length; i++) {
            if (actorList[i] != null) {
                actorList[i].keepRow();
            }
        }
        int n = 0;
        for (int i = 0; i < collisionMap.length && n < cellX.length; i++) {
            if (collisionMap[i] != 0) {
                cellX[n] = (short) (i % mapWidth);
                cellY[n] = (short) (i / mapWidth);
                cellValue[n] = (short) (collisionMap[i] & 0xff);
                cellType[n++] = GameCanvas.mappedBytes[i];
            }
        }
    }

    // The actor's entity row, when it is a scene actor.
    private void keepRow() {
        if (index >= 0 && index < entityX.length) {
            entityX[index] = (short) (position[0] >> 8);
            entityY[index] = (short) (position[1] >> 8);
            entityType[index] = (short) type;
            entityState[index] = (short) state;
            entityFlags[index] = (short) flags;
        }
    }

    // The actors' turn: each active one acts and moves, then the short-lived ones.
    static void updateActors() {
        update(actors, count);
        update(effectSlots, effectSlots.length);
    }

    private static void update(Actor[] list, int n) {
        for (int i = 0; i < n; i++) {
            Actor a = list[i];
            // one the hero holds (paused) does nothing of its own
            if (a != null && a.alive && a.spawned && !a.paused && (a.flags & 0x20000000) == 0) {
                a.updateState();
                a.updatePosition();
                a.updateBounds();
                a.keepRow();
            }
        }
    }

    // The hero's turn: the keys move it and fire.
    static void updateGame() {
        if (!Hero.lockedControls) {
            hero.control();
        }
    }

    // The end of a frame: spent effects go, the ones added join, the hero's move is over.
    static void updateAll() {
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i] != null && !effectSlots[i].alive) {
                effectSlots[i] = null;
            }
        }
        flushPending();
        GameCanvas.clearVector2(hero.moveDir);
        if (hero.vehicle != null) {
            GameCanvas.clearVector2(hero.vehicle.moveDir);
        }
    }

    static void flushPending() {
        if (pending == null || effectSlots == null) {
            return;
        }
        for (int i = 0; i < pending.length; i++) {
            if (pending[i] != null) {
                put(effectSlots, pending[i]);
                pending[i] = null;
            }
        }
    }

    // Puts a into the first free slot of list; when all are taken, into the last.
    private static int put(Actor[] list, Actor a) {
        int i = 0;
        while (i < list.length - 1 && list[i] != null && list[i].alive) {
            i++;
        }
        list[i] = a;
        return i;
    }

    static void activate(int index) {
        actorList[index].activate();
    }

    static void addActor(Actor actor) {
        put(pending, actor);
    }

    // The actors of that scene appear.
    static void applyScene(int scene) {
        for (int i = 0; i < actorList.length; i++) {
            Actor a = actorList[i];
            if (a != null && a.alive && !a.spawned && a.params[a.params.length - 1] == scene) {
                a.activate();
            }
        }
    }

    // The actors of that scene (stage) go.
    static void applyStage(int stage) {
        for (int i = 0; i < count; i++) {
            Actor a = actors[i];
            if (a != null && a.params != null && a != hero && a.params[a.params.length - 1] == stage) {
                a.remove();
            }
        }
    }

    static void sendMessage(int message, Actor actor) {
        actor.state = message;
        actor.stateTimer = 0;
    }

    // dir becomes the unit vector (8.8) from one point to the other.
    static void computeDirection(int[] dir, int[] from, int[] to) {
        GameCanvas.normalizeVector2(GameCanvas.differenceVector2(to, from), dir);
    }

    static int countActors(Actor[] list, int kind) {
        int n = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && list[i].alive && list[i].kind == kind) {
                n++;
            }
        }
        return n;
    }

    // The count a slot {kind, count, max} holds, -1 when it holds nothing.
    static int countOf(int[] slot) {
        return slot[0] < 0 ? -1 : slot[1];
    }

    // 1 when the two points are near (16 px), 0 otherwise.
    static int relation(int[] a, int[] b) {
        return GameCanvas.withinRange(a, b, 16 << 8) ? 1 : 0;
    }

    static boolean intersects(int[] a, int[] b) {
        return GameCanvas.rectsOverlap(a, b);
    }

    static boolean isValidId(int index) {
        return index >= 0 && index < count && actors[index] != null;
    }

    static Actor createAt(Sprite sprite, int[] position, int anim) {
        Actor a = new Actor(0, anim, position, (byte) 0);
        a.graphics = sprite;
        return a;
    }

    // A new pull path: how far the hero has been pulled, x and y.
    static int[] createPath() {
        return new int[2];
    }

    // A marker (sprite data[0] in palette data[1], animation anim) at the owner, or the hero, for
    // time frames; mode 1 keeps it on the owner. It joins the active actors; returns its index.
    static int spawn(int[] data, int mode, Actor owner, int anim, int time) {
        Actor a = mark(data, mode, owner, anim, time);
        if (count < actors.length) {
            count++;
        }
        actors[count - 1] = a;
        return count - 1;
    }

    // As spawn, an effect (kind 37) among the short-lived actors; returns its slot.
    static int spawnEffect(int[] data, int mode, Actor owner, int anim, int time) {
        Actor a = mark(data, mode, owner, anim, time);
        a.kind = EFFECT;
        return put(effectSlots, a);
    }

    private static Actor mark(int[] data, int mode, Actor owner, int anim, int time) {
        Actor a = new Actor(data[0], anim, (owner != null ? owner : hero).position, (byte) 0);
        a.palette = data[1];
        if (mode == 1) {
            a.home = owner.position;
            a.vars[0] = 1;
        }
        a.lifeTime = time << 8;
        return a;
    }

    static void drawEffects(Actor[] effects, Graphics g, int camX, int camY) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && effects[i].alive) {
                effects[i].draw(g, camX, camY);
            }
        }
    }

    static Sprite getSprite(int index) {
        return GameCanvas.sprites[index];
    }

    // Joins the active actors at its scene id; the scene actors below it that are not there (a
    // retry from a checkpoint leaves out what was taken or killed) hold their places unspawned.
    void init() {
        alive = true;
        if (index >= 0) {
            for (; count < index; count++) {
                if (actors[count] == null) {
                    actors[count] = actorList[count];
                }
            }
            actors[index] = this;
            if (count <= index) {
                count = index + 1;
            }
        }
        updateBounds();
    }

    // Appears: a scene actor joins the active ones, another the short-lived ones.
    void activate() {
        spawned = true;
        if (index >= 0) {
            init();
        } else {
            put(effectSlots, this);
        }
    }

    void remove() {
        alive = false;
        spawned = false;
        flags &= ~0x80;
    }

    // A friend says its help line.
    void talk() {
        GameCanvas.showMessage(GameCanvas.helpLines[params[1]], true);
    }

    // One frame of the actor's own doing, by its type: an enemy's, a trigger's, a friend's; the
    // others are effects.
    void updateState() {
        animate();
        if (hitTimer > 0) {
            hitTimer--;
        }
        if (type == 2) {
            think();
        } else if (type == 3) {
            if (intersects(bounds, hero.bounds) && hero.state != 1) {
                remove();
                GameCanvas.scheduleTask(params[0], 0);
            }
        } else if (type == 5) {
            facing = (byte) GameCanvas.nearestDirection8(hero.position, position);
            // a friend told to follow (script event 33 sets vars[22]) keeps near the hero
            if (vars[22] == 1 && !GameCanvas.withinRange(position, hero.position, 24 << 8)) {
                walk(vars[6] > 0 ? vars[7] : facing);
            }
        } else {
            effect();
        }
    }

    void updatePosition() {
        GameCanvas.addVector2(position, velocity, position);
    }

    // The 6 x 6 px box above the feet; a trigger's is its size; the hero's shots hit in a box
    // 8 x 12 px around them, as they fly along one of eight lines only.
    void updateBounds() {
        int halfWidth = 3 << 8;
        int up = 6 << 8;
        int down = 0;
        if (type == 3) {
            halfWidth = params[1] << 7;
            up = params[2] << 8;
        } else if (kind == SHOT) {
            halfWidth = 4 << 8;
            up = 9 << 8;
            down = 3 << 8;
        }
        bounds[0] = position[0] - halfWidth;
        bounds[1] = position[1] - up;
        bounds[2] = position[0] + halfWidth - 1;
        bounds[3] = position[1] + down - 1;
    }

    void resetState() {
        state = 0;
        stateTimer = 0;
        GameCanvas.clearVector2(velocity);
        startAnimation(0, true);
    }

    // Plays the animation once and holds its last step.
    void setAnimation(int anim) {
        startAnimation(anim, false);
    }

    void startAnimation(int anim, boolean loop) {
        this.anim = anim;
        this.loop = loop;
        step = 0;
        tick = 0;
        done = false;
    }

    boolean isAnimationDone() {
        return done || graphics == null;
    }

    void animate() {
        if (graphics != null && ++tick >= graphics.getFrameDelay(anim, step)) {
            tick = 0;
            if (++step >= graphics.getFrameCount(anim)) {
                done = !loop;
                step = loop ? 0 : step - 1;
            }
        }
    }

    void addFlags(int f) {
        flags |= f;
    }

    void setStateFlag(int f) {
        stateFlags |= f;
    }

    boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    boolean hasState(int s) {
        return (stateFlags & s) != 0;
    }

    // Moves by (mx, my) a pixel at a time, each axis on its own, until a blocked tile (flag 8) or
    // the map's edge is in the way ("Free Mode", cheat bit 3: only the edge, for the hero); returns
    // whether it moved at all.
    boolean move(int mx, int my) {
        int x = position[0];
        int y = position[1];
        slide(mx, 0);
        slide(0, my);
        return x != position[0] || y != position[1];
    }

    private void slide(int mx, int my) {
        while (mx != 0 || my != 0) {
            int sx = mx > 256 ? 256 : mx < -256 ? -256 : mx;
            int sy = my > 256 ? 256 : my < -256 ? -256 : my;
            int[] box = {bounds[0] + sx, bounds[1] + sy, bounds[2] + sx, bounds[3] + sy};
            if (this == hero && (GameCanvas.cheatFlags & 8) != 0 ? box[0] < 0 || box[1] < 0
                    || box[2] >= mapWidth * tileWidth << 8 || box[3] >= mapHeight * tileHeight << 8
                    : GameCanvas.isAreaBlocked(box, 8, null)) {
                return;
            }
            position[0] += sx;
            position[1] += sy;
            updateBounds();
            mx -= sx;
            my -= sy;
        }
    }

    // Whether a shot from here reaches the point: no wall on the line at eye height.
    boolean canHit(int[] to) {
        return !GameCanvas.traceRay(new int[] {position[0], position[1], EYE},
            new int[] {to[0] - position[0], to[1] - position[1], 0}, new int[3], new int[5]);
    }

    // A shot of the given kind from here: speed 8.8 px a frame along the unit vector dir, for
    // ticks frames, doing damage to what it hits.
    void shoot(int kind, int[] dir, int speed, int ticks, int damage) {
        Actor s = new Actor(1, 0, position, (byte) kind);
        GameCanvas.scaleVector2(speed, dir, s.velocity);
        s.vars[1] = ticks;
        s.vars[2] = damage;
        s.still = 2;
        s.palette = kind == ENEMY_SHOT ? 2 : 1;
        addActor(s);
    }

    void hurt(int damage) {
        hp -= damage;
        hitTimer = 4;
        if (state == 0) {
            state = 1;
            flags |= 0x80;
        }
        if (hp <= 0) {
            GameCanvas.scoreValues[1]++;
            remove();
            blast(position);
            if (params[4] >= 0) {
                GameCanvas.scheduleTask(params[4], 0);
            }
        }
    }

    static void blast(int[] at) {
        Actor b = new Actor(4, 0, at, (byte) BLAST);
        b.still = 66;
        b.lifeTime = 3 << 8;
        addActor(b);
    }

    // An enemy: it looks along its facing, a guard turning a step to each side in turn; once it
    // sees the hero (or is hit) it turns to it and shoots whenever the line is clear and the hero
    // in range; a chaser (behavior 4) walks toward the hero otherwise. State 4 walks to the point
    // vars[2], vars[3] (script event 30); state 10 goes back to watching; behavior 127 does
    // nothing.
    private void think() {
        int[] to = hero.position;
        if (state == 4) {
            int[] point = {vars[2], vars[3]};
            if (!GameCanvas.withinRange(position, point, 4 << 8)) {
                walk(vars[6] > 0 ? vars[7] : GameCanvas.nearestDirection8(point, position));
            }
            return;
        }
        if (state == 10) {
            state = 0;
        }
        if (behavior == 127 || hero.state == 1) {
            return;
        }
        int range = params[2] << 8;
        if (state == 0) {
            if (!GameCanvas.canReach(position, to, GameCanvas.directions8[facing], range, 50) || !canHit(to)) {
                stateTimer++;
                facing = (byte) ((vars[4] + (stateTimer / 20 % 4 == 1 ? 1 : stateTimer / 20 % 4 == 3 ? 7 : 0)) % 8);
                return;
            }
            state = 1;
            flags |= 0x80;
            stateTimer = 8;
        }
        int dir = GameCanvas.nearestDirection8(to, position);
        int turn = GameCanvas.signedDelta(facing, dir);
        facing = (byte) ((facing + (turn > 0 ? 1 : turn < 0 || facing != dir ? 7 : 0)) % 8);
        if (facing == dir && GameCanvas.withinRange(position, to, range) && canHit(to)) {
            if (--stateTimer <= 0) {
                int[] d = GameCanvas.differenceVector2(to, position);
                int ticks = GameCanvas.magnitude2D(d) / 768 + 2;
                GameCanvas.normalizeVector2(d, d);
                shoot(ENEMY_SHOT, d, 768, ticks, 1 + GameCanvas.difficulty);
                stateTimer = GameCanvas.randomInRange(10, 18);
            }
        } else if (behavior == 4 && !GameCanvas.withinRange(position, to, 32 << 8)) {
            walk(vars[6] > 0 ? vars[7] : dir);
        }
    }

    // A step of 1.5 px in direction dir; when a wall stops it, a detour of ten steps (vars[6])
    // along the wall, to its shorter side (vars[7]).
    private void walk(int dir) {
        if (vars[6] > 0) {
            vars[6]--;
        }
        int[] v = GameCanvas.directions8[dir];
        if (move(v[0] * 384 >> 8, v[1] * 384 >> 8)) {
            return;
        }
        boolean across = Math.abs(v[0]) >= Math.abs(v[1]);
        int col = (position[0] >> 11) + (across ? (v[0] > 0 ? 1 : -1) : 0);
        int row = (position[1] - 1 >> 11) + (across ? 0 : (v[1] > 0 ? 1 : -1));
        int side = GameCanvas.chooseDirection(col, row, across ? 1 : 0, 8);
        if (side >= 0) {
            vars[7] = side;
            vars[6] = 10;
        }
    }

    // A short-lived actor: it stays on its owner (vars[0] 1), lives out its lifeTime; a shot flies
    // vars[1] frames, stops at walls and hurts what it hits by vars[2]; a drop (script event 35)
    // flies vars[1] frames, then bursts and hurts the hero within 16 px as an enemy's shot does; a
    // checkpoint's marker takes the level's snapshot when it first acts.
    private void effect() {
        if (kind == CHECKPOINT && state == 0) {
            state = 1;
            GameCanvas.captureState();
        }
        if (vars[0] == 1) {
            GameCanvas.copyVector2(position, home);
        }
        if (lifeTime > 0 && (lifeTime -= 256) <= 0) {
            remove();
        }
        if (kind == DROP && --vars[1] <= 0) {
            remove();
            blast(position);
            if (relation(position, hero.position) == 1) {
                hero.hurt(1 + GameCanvas.difficulty);
            }
        }
        if (kind != SHOT && kind != ENEMY_SHOT) {
            return;
        }
        int[] back = new int[3];
        if (GameCanvas.traceRay(new int[] {position[0], position[1], EYE}, new int[] {velocity[0], velocity[1], 0}, back, new int[5])) {
            GameCanvas.addVector2(position, back, position);
            remove();
            blast(position);
            return;
        }
        if (kind == ENEMY_SHOT) {
            if (intersects(bounds, hero.getBounds())) {
                hero.hurt(vars[2]);
                remove();
            }
        } else {
            for (int i = 0; i < count; i++) {
                Actor a = actors[i];
                if (a.kind == ENEMY && a.alive && a.spawned && intersects(bounds, a.bounds)) {
                    a.hurt(vars[2]);
                    remove();
                    return;
                }
            }
        }
        if (--vars[1] <= 0) {
            remove();
        }
    }

    // Draws the actor at its place on screen (blinking while hit); a scene actor then gets the
    // tiles drawn over actors (flag 16) that cover it.
    void draw(Graphics g, int camX, int camY) {
        if (graphics == null || (hitTimer & 1) != 0) {
            return;
        }
        graphics.palette = palette;
        int x = screenFixed ? position[0] : (position[0] >> 8) - camX;
        int y = screenFixed ? position[1] : (position[1] >> 8) - camY;
        int f = renderFlags ^ (facing > 4 ? 1 : 0);
        if (still >= 0) {
            graphics.paintFrame(g, still, x, y, f, 0, 0);
        } else {
            graphics.drawFrame(g, anim, step, x, y, f, 0, 0);
        }
        if (index >= 0) {
            GameCanvas.drawFlaggedTiles(g, bounds);
        }
    }

    // Draws on the screen itself (no camera): a script's sprite on a menu screen.
    void draw() {
        draw(GameCanvas.graphics, 0, 0);
    }
}
