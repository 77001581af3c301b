import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the level packs (placeholder art) into the folder given as the first argument:
 * java tools/MakeLevels.java src/main/resources
 *
 * tile1..tile3: per tile set, entry k*2 the sprite of map layer k (8x8 modules at 0,0, palette 0
 * normal and 1 the boss level's), entry k*2+1 a byte per module. m1..m8: per layer a header (LE16
 * width, LE16 height, a count byte, that many LE16 module numbers by tile index), the cells (tile
 * indexes, 255 empty) and the draw flags. sence: per level the actor records (a field count, then
 * LE16 fields: type, id, x, y, params; see Actor) and the task scripts (a byte 0, then records of
 * an LE16 length and the bytes). phy: a count byte, that many BE ints (bytes to skip to level i),
 * then per level a BE int length and the collision flags of its cells.
 *
 * Map characters: '.' ground, ',' road, '#' wall (flag 8 and height 15), 'r' roofed floor (32),
 * 'T' tree tops drawn over actors (16), '~' water and 's' sandbags (flag 8, low: shots pass).
 */
public class MakeLevels {

    static final int W = 40, H = 18;
    static final String CHARS = ".,#rT~s";
    static final int[] LAYER0 = {0, 1, 0, 1, 0, 2, 0};
    static final int[] LAYER1 = {255, 255, 0, 1, 2, 255, 3};
    static final int[] FLAGS = {0, 0, 15, 32, 16, 8, 10};
    // map layer colours of the three tile sets: layer 0 normal, boss; layer 1 normal, boss
    static final int[][] COLOURS = {{0x305828, 0x202838, 0x787060, 0x484058}, {0x706040, 0x383848, 0x584030, 0x403040},
        {0x404848, 0x282830, 0x686878, 0x403848}};

    // script opcodes and events
    static final int WAIT = 42, EVENT = 43, CAMERA = 11;
    static final int HERO = 0, PICKUP = 1, ENEMY = 2, TRIGGER = 3, FRIEND = 5, TRAP = 6, VEHICLE = 11;
    static final int GUARD = 3, CHASE = 4;

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        for (int t = 0; t < 3; t++) {
            int[] c = COLOURS[t];
            write(dir, "tile" + (t + 1), lib(
                tiles(c[0], c[1], new int[][] {{8, 8, 0, 0}, {6, 6, 1, 1}, {8, 3, 0, 3}}), new byte[] {0, 1, 2},
                tiles(c[2], c[3], new int[][] {{8, 8, 0, 0}, {8, 7, 0, 0}, {6, 6, 1, 1}, {8, 4, 0, 4}}), new byte[] {0, 1, 2, 3}));
        }
        byte[][] scenes = new byte[16][];
        ByteArrayOutputStream phy = new ByteArrayOutputStream();
        int[] skip = new int[8];
        for (int i = 0; i < 8; i++) {
            char[][] m = level(i);
            byte[][] layers = new byte[4][W * H];
            byte[] flags = new byte[W * H];
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    int k = CHARS.indexOf(m[y][x]);
                    layers[0][y * W + x] = (byte) LAYER0[k];
                    layers[1][y * W + x] = (byte) LAYER1[k];
                    flags[y * W + x] = (byte) FLAGS[k];
                }
            }
            write(dir, "m" + (i + 1), lib(header(3), layers[0], layers[2], header(4), layers[1], layers[3]));
            skip[i] = phy.size();
            be(phy, flags.length);
            phy.write(flags, 0, flags.length);
            scenes[i * 2] = actors(i);
            scenes[i * 2 + 1] = tasks(i);
        }
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(8);
        for (int s : skip) {
            be(p, s);
        }
        p.write(phy.toByteArray(), 0, phy.size());
        write(dir, "phy", p.toByteArray());
        write(dir, "sence", lib(scenes));
    }

    /** The map of level i. */
    static char[][] level(int i) {
        char[][] m = new char[H][W];
        rect(m, 0, 0, W - 1, H - 1, '#');
        rect(m, 1, 1, W - 2, H - 2, '.');
        switch (i) {
            case 0:
                rect(m, 1, 1, 4, 16, '~');
                rect(m, 5, 9, 38, 9, ',');
                rect(m, 38, 1, 38, 16, ',');
                house(m, 23, 3, 8, 5);
                rect(m, 11, 1, 12, 2, 'T');
                rect(m, 11, 11, 13, 13, 'T');
                rect(m, 22, 14, 23, 15, 'T');
                rect(m, 9, 4, 9, 6, 's');
                rect(m, 23, 11, 25, 11, 's');
                break;
            case 1:
                rect(m, 1, 13, 37, 16, '~');
                rect(m, 1, 8, 38, 8, ',');
                rect(m, 38, 1, 38, 16, ',');
                house(m, 6, 2, 8, 5);
                rect(m, 20, 3, 22, 4, 'T');
                rect(m, 30, 10, 31, 11, 'T');
                rect(m, 17, 6, 19, 6, 's');
                rect(m, 27, 10, 27, 12, 's');
                break;
            case 2:
                rect(m, 1, 1, 26, 16, '~');
                rect(m, 1, 7, 26, 10, ',');
                house(m, 29, 4, 9, 10);
                rect(m, 29, 8, 29, 9, 'r');
                rect(m, 27, 8, 28, 9, ',');
                break;
            case 3:
                rect(m, 1, 8, 38, 9, ',');
                rect(m, 13, 1, 14, 16, ',');
                house(m, 5, 2, 7, 5);
                house(m, 16, 11, 8, 5);
                house(m, 28, 2, 7, 6);
                rect(m, 26, 13, 27, 14, 'T');
                rect(m, 20, 5, 22, 5, 's');
                rect(m, 34, 11, 34, 13, 's');
                break;
            case 4:
                rect(m, 1, 4, 38, 4, ',');
                rect(m, 1, 9, 38, 9, ',');
                rect(m, 1, 14, 38, 14, ',');
                rect(m, 6, 4, 11, 5, '#');
                rect(m, 18, 9, 24, 10, '#');
                rect(m, 28, 4, 33, 5, '#');
                rect(m, 10, 14, 15, 15, '#');
                house(m, 30, 11, 7, 5);
                rect(m, 22, 2, 22, 3, 's');
                break;
            case 5:
                rect(m, 17, 1, 18, 16, '~');
                rect(m, 20, 1, 21, 16, '#');
                rect(m, 1, 8, 38, 9, ',');
                house(m, 24, 2, 6, 5);
                house(m, 24, 11, 6, 5);
                rect(m, 5, 3, 7, 5, 'T');
                rect(m, 8, 12, 10, 13, 'T');
                rect(m, 12, 6, 12, 11, 's');
                break;
            case 6:
                rect(m, 8, 1, 8, 12, '#');
                rect(m, 16, 5, 16, 16, '#');
                rect(m, 24, 1, 24, 12, '#');
                rect(m, 32, 5, 32, 16, '#');
                rect(m, 11, 7, 13, 7, 's');
                rect(m, 27, 9, 29, 9, 's');
                break;
            default:
                house(m, 10, 3, 6, 5);
                house(m, 26, 10, 7, 6);
                rect(m, 18, 4, 18, 7, 's');
                rect(m, 20, 11, 22, 11, 's');
                rect(m, 33, 3, 35, 3, 's');
                rect(m, 4, 12, 6, 14, 'T');
                rect(m, 14, 13, 17, 16, '~');
                break;
        }
        return m;
    }

    /**
     * The actor records of level i: {type, column, row, params...}, ids in this order. The hero is
     * id 0, its start trigger (task 0, the intro) id 1; an actor that appears later (its last
     * param, the scene, above 0) comes last, so the ids of those there from the start have no gaps.
     * The checkpoint (task 2) follows, except on the boss level, where the boss's scene is the
     * checkpoint: a snapshot keeps only the actors that have appeared by then.
     */
    static int[][] cast(int i) {
        int[][] c = actorsOf(i);
        if (i == 2) {
            return c;
        }
        int[][] all = new int[c.length + 1][];
        System.arraycopy(c, 0, all, 0, c.length);
        all[c.length] = checkpoint();
        return all;
    }

    static int[][] actorsOf(int i) {
        int[] hero = {HERO, 2, 8, 1, 20, 15, 40, 0};
        switch (i) {
            case 0:
                return new int[][] {{HERO, 6, 9, 1, 20, 15, 40, 0}, trigger(0, 6, 9, 8, 8), {FRIEND, 7, 7, 8, 1, 0},
                    enemy(3, 19, 6, 3, 80, GUARD), enemy(9, 33, 12, 4, 80, GUARD), enemy(3, 27, 5, 3, 60, GUARD),
                    pickup(0, 14, 14, 8, 6), pickup(1, 12, 5, 10, 14), pickup(2, 25, 4, 1, 23), exit(), trigger(3, 30, 15, 16, 16)};
            case 1:
                return new int[][] {hero, trigger(0, 2, 8, 8, 8), {VEHICLE, 5, 9, 34, 12, 2, 4, 0, 0},
                    enemy(3, 16, 4, 3, 80, GUARD), enemy(10, 24, 10, 3, 100, CHASE), enemy(11, 34, 5, 5, 80, GUARD),
                    enemy(3, 10, 4, 3, 60, GUARD), pickup(1, 9, 5, 10, 14), pickup(0, 25, 3, 8, 6), pickup(2, 31, 2, 1, 23), exit()};
            case 2:
                return new int[][] {hero, trigger(0, 2, 8, 8, 8), trigger(2, 31, 10, 16, 24),
                    enemy(3, 28, 3, 3, 80, GUARD), enemy(3, 28, 14, 3, 80, GUARD), pickup(0, 15, 10, 8, 6), pickup(1, 24, 7, 10, 14),
                    pickup(1, 27, 12, 10, 14), {ENEMY, 35, 9, 8, 10, 100, CHASE, 1, 1}};
            case 3:
                return new int[][] {hero, trigger(0, 2, 8, 8, 8), {VEHICLE, 3, 10, 34, 14, 2, 4, 0, 0},
                    enemy(3, 8, 4, 3, 60, GUARD), enemy(18, 20, 4, 3, 80, GUARD), enemy(24, 19, 13, 5, 60, GUARD),
                    enemy(25, 31, 4, 5, 60, GUARD), enemy(3, 36, 13, 3, 100, CHASE), pickup(0, 14, 3, 8, 6),
                    pickup(1, 10, 13, 10, 14), pickup(2, 30, 6, 1, 23), pickup(3, 6, 12, 20, 4), exit(), trigger(3, 26, 9, 16, 16)};
            case 4:
                return new int[][] {{HERO, 2, 2, 1, 20, 15, 40, 0}, trigger(0, 2, 2, 8, 8),
                    enemy(3, 14, 6, 3, 80, GUARD), enemy(24, 25, 7, 5, 80, GUARD), enemy(25, 35, 3, 5, 80, GUARD),
                    enemy(18, 33, 13, 3, 60, GUARD), enemy(3, 20, 15, 3, 100, CHASE), pickup(1, 8, 8, 10, 14),
                    pickup(0, 26, 12, 8, 6), pickup(2, 4, 15, 1, 23), exit(), trigger(3, 12, 9, 8, 16),
                    {TRAP, 12, 9, 3, 0, 2, 2, 32, 8, 2, 0}};
            case 5:
                return new int[][] {hero, trigger(0, 2, 8, 8, 8), enemy(3, 14, 4, 3, 80, GUARD), enemy(2, 23, 8, 5, 100, CHASE),
                    enemy(25, 26, 4, 5, 60, GUARD), enemy(29, 26, 13, 5, 60, GUARD), enemy(11, 34, 8, 5, 100, CHASE),
                    pickup(0, 10, 8, 8, 6), pickup(1, 4, 14, 10, 14), pickup(2, 33, 3, 1, 23), exit(), {FRIEND, 6, 10, 6, 42, 0},
                    trigger(3, 6, 10, 8, 8), trigger(4, 16, 9, 8, 16)};
            case 6:
                return new int[][] {{HERO, 2, 2, 1, 20, 15, 40, 0}, trigger(0, 2, 2, 8, 8),
                    enemy(3, 12, 4, 3, 80, GUARD), enemy(24, 20, 12, 5, 80, GUARD), enemy(11, 28, 4, 5, 80, GUARD),
                    enemy(29, 36, 12, 5, 80, GUARD), enemy(3, 20, 3, 3, 100, CHASE), pickup(0, 5, 14, 8, 6),
                    pickup(1, 14, 15, 10, 14), pickup(2, 29, 14, 1, 23), exit(), trigger(3, 7, 15, 8, 32)};
            default:
                return new int[][] {hero, trigger(0, 2, 8, 8, 8), {VEHICLE, 3, 10, 34, 16, 3, 4, 1, 0},
                    enemy(3, 13, 5, 3, 60, GUARD), enemy(24, 22, 5, 5, 80, GUARD), enemy(2, 29, 13, 5, 60, GUARD),
                    enemy(11, 30, 5, 5, 100, CHASE), enemy(29, 35, 8, 5, 100, CHASE), enemy(3, 36, 14, 3, 80, GUARD),
                    pickup(0, 20, 14, 8, 6), pickup(1, 8, 9, 10, 14), pickup(2, 24, 2, 1, 23), pickup(3, 7, 6, 20, 4), exit(),
                    {FRIEND, 4, 8, 6, 46, 0}};
        }
    }

    static int[] enemy(int sprite, int col, int row, int hp, int range, int behavior) {
        return new int[] {ENEMY, col, row, sprite, hp, range, behavior, -1, 0};
    }

    static int[] pickup(int what, int col, int row, int amount, int sprite) {
        return new int[] {PICKUP, col, row, 100 + what, amount, sprite, 0};
    }

    static int[] trigger(int task, int col, int row, int w, int h) {
        return new int[] {TRIGGER, col, row, task, w, h, 0};
    }

    /** The way out: the last column, rows 1 to 16, starts task 1. */
    static int[] exit() {
        return trigger(1, 38, 16, 16, 128);
    }

    /** The checkpoint: column 20, rows 1 to 16, starts task 2. */
    static int[] checkpoint() {
        return trigger(2, 20, 16, 16, 128);
    }

    static byte[] actors(int i) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int[][] c = cast(i);
        for (int id = 0; id < c.length; id++) {
            int[] a = c[id];
            o.write(a.length + 1);
            le(o, a[0], 2);
            le(o, id, 2);
            le(o, a[1] * 8 + 4, 2);
            le(o, a[2] * 8 + 7, 2);
            for (int k = 3; k < a.length; k++) {
                le(o, a[k], 2);
            }
        }
        return o.toByteArray();
    }

    /**
     * Task 0 the intro, task 1 the end (event 57 first: nothing hurts the hero any more), task 2
     * the checkpoint (on the boss level the boss's entrance, then the checkpoint), tasks 3 to 5 the
     * level's own events (see events(i)), task 30 on the last level the ending scene (tasks 3 to 29
     * are empty there). The dialog lines are help lines 24 + 2 * level (intro) and 25 + 2 * level
     * (end), 40 the boss's, 18 "Checkpoint reached.", 41 on the prompts; event 6 counts them from
     * 1. Event 8 leaves the checkpoint's marker, which takes the snapshot a retry starts from.
     */
    static byte[] tasks(int i) {
        int[] hero = cast(i)[0];
        int camX = Math.max(0, hero[1] * 8 + 4 - 65);
        int camY = Math.min(24, Math.max(0, hero[2] * 8 + 7 - 60));
        byte[] intro;
        if (i == 2) {
            intro = script(EVENT, 4, 1, EVENT, 6, 24 + 2 * i + 1, WAIT, 25, EVENT, 4, 0);
        } else {
            intro = script(EVENT, 4, 1, EVENT, 2, 1, EVENT, 6, 24 + 2 * i + 1, WAIT, 15,
                CAMERA, 190, 0, camY, 0, 15, WAIT, 20, CAMERA, camX, 0, camY, 0, 10, WAIT, 10, EVENT, 2, 0, EVENT, 4, 0);
            if (i == 0) {
                intro = cat(script(EVENT, 7, 2), intro);
            } else if (i == 1) {
                // the jeep's hint, and the clue (event 1) points on: the keys' markers 10 + key
                intro = cat(intro, script(EVENT, 6, 12, EVENT, 1, 6));
            } else if (i == 6) {
                // 150 s to the way out
                intro = cat(intro, script(EVENT, 48, 150, EVENT, 6, 20));
            } else if (i == 7) {
                // the friend (id 14) follows the hero
                intro = cat(intro, script(EVENT, 33, 14));
            }
        }
        byte[] end = script(EVENT, 57, 0, EVENT, 4, 1, EVENT, 6, 24 + 2 * i + 2, WAIT, 15, EVENT, 24, 1);
        // the boss appears, holds its fire (behavior 127) while the camera shows it, then chases (4)
        int id = cast(i).length - 1;
        byte[] checkpoint = script(EVENT, 8, 0, EVENT, 6, 19);
        if (i == 7) {
            // the friend stays at the checkpoint
            checkpoint = cat(checkpoint, script(EVENT, 32, 14));
        }
        byte[] boss = script(EVENT, 4, 1, EVENT, 3, 1, EVENT, 29, id, EVENT, 11, id, EVENT, 6, 41, EVENT, 43, 8, WAIT, 25,
            EVENT, 2, 0, EVENT, 28, id, EVENT, 4, 0);
        byte[][] all = new byte[i == 7 ? 31 : 6][];
        byte[][] own = events(i);
        for (int t = 0; t < all.length; t++) {
            all[t] = t >= 3 && t < 6 ? own[t - 3] : new byte[0];
        }
        all[0] = intro;
        all[1] = end;
        all[2] = i == 2 ? cat(boss, checkpoint) : checkpoint;
        if (i == 7) {
            all[30] = ending();
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        for (byte[] t : all) {
            le(o, t.length, 2);
            o.write(t, 0, t.length);
        }
        return o.toByteArray();
    }

    /**
     * Tasks 3 to 5 of level i, started by its triggers: 0 shells burst across the beach (event 35,
     * 20 frames of flight); 3 a chaser (id 7) is sent round the sandbags to the view's centre past
     * the camera's target (event 30), then let go (31); 4 the rails' trap (agent 12, event 36); 5
     * the hero pulls the prisoner (id 11, event 23), and at the gate a key prompt (38, key 5; 39:
     * pressed in time, task 5 says the gate is open); 6 a two-key sequence (40, 18) at the wall,
     * each key prompted when it is due, four seconds a key (18 with 10 ends its time; a frame's wait
     * then lets the hero judge that key before the next is asked for).
     */
    static byte[][] events(int i) {
        byte[][] t = {new byte[0], new byte[0], new byte[0]};
        if (i == 0) {
            t[0] = script(EVENT, 6, 46, EVENT, 35, 20, WAIT, 12, EVENT, 35, 20, WAIT, 12, EVENT, 35, 20);
        } else if (i == 3) {
            t[0] = script(EVENT, 4, 1, EVENT, 2, 1, CAMERA, 195, 0, 43, 0, 10, EVENT, 30, 7, WAIT, 60, EVENT, 31, 7, EVENT, 4, 0);
        } else if (i == 4) {
            t[0] = script(EVENT, 36, 12, EVENT, 6, 44);
        } else if (i == 5) {
            t[0] = script(EVENT, 23, 11, EVENT, 6, 43);
            t[1] = script(EVENT, 6, 42, EVENT, 38, 5, WAIT, 30, EVENT, 39, 5);
            t[2] = script(EVENT, 6, 11);
        } else if (i == 6) {
            t[0] = script(EVENT, 40, 3, EVENT, 6, 42, EVENT, 18, 5, WAIT, 40, EVENT, 18, 10, WAIT, 1, EVENT, 6, 45, EVENT, 18, 7,
                WAIT, 40, EVENT, 18, 10);
        }
        return t;
    }

    /**
     * The ending scene, drawn on the ending screen: the hero, two soldiers and the jeep march along
     * its foot, 2 px a frame, then it starts again. A new sprite: 21, slot, kind, sprite, LE16 x,
     * LE16 y, flags; a speed: 31, slot, LE16 x, LE16 y; 44 starts a task.
     */
    static byte[] ending() {
        int[] sprite = {0, 3, 11, 34};
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int k = 0; k < sprite.length; k++) {
            int x = -12 - 20 * k - (k == 3 ? 10 : 0);
            byte[] s = script(21, k, 0, sprite[k], x, x >> 8, 108, 0, 0, 31, k, 2, 0, 0, 0);
            o.write(s, 0, s.length);
        }
        byte[] rest = script(WAIT, 120, 44, 30);
        o.write(rest, 0, rest.length);
        return o.toByteArray();
    }

    static byte[] script(int... b) {
        byte[] s = new byte[b.length];
        for (int k = 0; k < b.length; k++) {
            s[k] = (byte) b[k];
        }
        return s;
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static void rect(char[][] m, int x0, int y0, int x1, int y1, char c) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                m[y][x] = c;
            }
        }
    }

    /** A roofed house: walls around a roofed floor, a two-cell door in the middle of the bottom wall. */
    static void house(char[][] m, int x, int y, int w, int h) {
        rect(m, x, y, x + w - 1, y + h - 1, '#');
        rect(m, x + 1, y + 1, x + w - 2, y + h - 2, 'r');
        rect(m, x + w / 2 - 1, y + h - 1, x + w / 2, y + h - 1, 'r');
    }

    static byte[] header(int count) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, W, 2);
        le(o, H, 2);
        o.write(count);
        for (int t = 0; t < count; t++) {
            le(o, t, 2);
        }
        return o.toByteArray();
    }

    static byte[] tiles(int rgb, int bossRgb, int[][] modules) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(2);
        for (int c : new int[] {rgb, bossRgb}) {
            o.write(c >> 16);
            o.write(c >> 8);
            o.write(c);
        }
        o.write(modules.length);
        for (int[] md : modules) {
            for (int v : md) {
                o.write(v);
            }
        }
        o.write(0);
        o.write(0);
        return o.toByteArray();
    }

    static void le(ByteArrayOutputStream o, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            o.write(v >> 8 * i);
        }
    }

    static void be(ByteArrayOutputStream o, int v) {
        for (int i = 3; i >= 0; i--) {
            o.write(v >> 8 * i);
        }
    }

    static byte[] lib(byte[]... entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, entries.length + 1, 2);
        int at = 0;
        for (int i = 0; i <= entries.length; i++) {
            le(o, at, 4);
            at += i < entries.length ? entries[i].length : 0;
        }
        for (byte[] e : entries) {
            o.write(e, 0, e.length);
        }
        return o.toByteArray();
    }

    static void write(File dir, String name, byte[] b) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(b);
        }
    }
}
