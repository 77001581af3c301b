import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level jobs as a player runs them, on one running game: a new game to the first level, play
 * (walking, walls, shooting, pick-ups, hurt), its scenes, losing and winning it, then the vehicle of
 * level 2 and the boss of level 3. Keys go in through the canvas, state and positions come out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    static int state() {
        return (Integer) Emulator.get("gameState");
    }

    static void await(int gameState, long ms) {
        assertTrue("state " + gameState + ", now " + state(), Emulator.waitFor(() -> state() == gameState, ms));
        // a state is set before the frame that sets it is over (a level start sets it before its
        // actors are made): the rest is read once that frame is done
        Emulator.idle();
    }

    static void press(int key, int expectedState) {
        Emulator.press(key);
        await(expectedState, 10000);
    }

    /** Holds a key down for ms, the way a player keeps it pressed. */
    static void hold(int key, long ms) throws Exception {
        Object canvas = javax.microedition.lcdui.Display.getDisplay(Emulator.midlet()).getCurrent();
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            Method m = canvas.getClass().getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            Emulator.onEventThread(() -> {
                try {
                    m.invoke(canvas, key);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            if (name.equals("keyPressed")) {
                Thread.sleep(ms);
            }
        }
        Thread.sleep(250);
    }

    static Field find(Object owner, String name) {
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                assertNotNull(name, c.getSuperclass());
            }
        }
    }

    static Object field(Object owner, String name) {
        try {
            return find(owner, name).get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void setField(Object owner, String name, Object value) {
        Field f = find(owner, name);
        Emulator.onEventThread(() -> {
            try {
                f.set(owner instanceof Class ? null : owner, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }

    static Object hero() {
        return field(Emulator.gameClass("Actor"), "hero");
    }

    static Object actor(int id) {
        return ((Object[]) field(Emulator.gameClass("Actor"), "actors"))[id];
    }

    static int[] pos(Object actor) {
        return ((int[]) field(actor, "position")).clone();
    }

    static int num(Object owner, String name) {
        return ((Number) field(owner, name)).intValue();
    }

    /** Puts the hero on the feet point of map cell (col, row). */
    static void place(int col, int row) throws Exception {
        int[] p = (int[]) field(hero(), "position");
        Emulator.onEventThread(() -> {
            p[0] = (col * 8 + 4) << 8;
            p[1] = (row * 8 + 7) << 8;
        });
        Thread.sleep(300);
    }

    static boolean shown(int helpLine) {
        String line = ((String[]) Emulator.get("helpLines"))[helpLine].replaceAll("\\s", "");
        for (String s : new String[] {(String) Emulator.get("currentText"), (String) Emulator.get("hintText")}) {
            if (s != null && s.replaceAll("\\s", "").contains(line)) {
                return true;
            }
        }
        return false;
    }

    static void play() {
        await(2, 40000);
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("sceneMode") == 1, 5000));
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("sceneMode") == 0 && (Integer) Emulator.get("letterboxHeight") <= 0, 5000));
    }

    @Test
    public void a_newGameGoesThroughTheMenusToTheFirstLevel() throws Exception {
        Emulator.start();
        await(13, 60000);
        press(RIGHT_SOFT, 10);
        press('5', 9);
        assertEquals(1, Emulator.get("menuCursor"));
        // as after the download prompt: the first new game shows the notice
        Emulator.set("cursorDirection", (byte) 1);
        press(FIRE, 14);
        press(FIRE, 29);
        assertEquals(1, Emulator.get("difficulty"));
        press(FIRE, 7);
        // only the reached level can be chosen
        assertEquals(1, Emulator.get("unlockedStages"));
        Emulator.press(DOWN);
        Emulator.idle();
        assertEquals(0, Emulator.get("stageCursor"));
        press(FIRE, 6);
        Emulator.press(FIRE);
        await(1, 10000);
        await(2, 40000);
        assertEquals(0, Emulator.get("levelIndex"));
        assertArrayEquals(new int[] {52 << 8, 79 << 8}, pos(hero()));
        assertEquals(20, num(hero(), "hp"));
    }

    @Test
    public void b_theIntroSceneRunsAndTheConfirmKeySkipsIt() throws Exception {
        // the start trigger runs task 0: letterbox, the script's camera, the friend's and the intro's lines
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("sceneMode") == 1, 5000));
        // the script's frame ends before its camera is read
        Emulator.idle();
        assertEquals(1, Emulator.get("cameraMode"));
        assertTrue(shown(1) || shown(24));
        assertTrue(Emulator.waitFor(() -> ((int[]) Emulator.get("cameraPos"))[0] > 100, 5000));
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("sceneMode") == 0, 3000));
        assertEquals(0, Emulator.get("cameraMode"));
        assertNull(Emulator.get("currentText"));
        // the camera is back on the hero
        assertTrue(((int[]) Emulator.get("cameraPos"))[0] < 20);
    }

    @Test
    public void c_arrowsWalkTheHeroWallsStopItFacingStays() throws Exception {
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("letterboxHeight") <= 0, 5000));
        int[] start = pos(hero());
        hold(RIGHT, 500);
        int[] p = pos(hero());
        assertTrue(p[0] > start[0] + (4 << 8));
        assertEquals(start[1], p[1]);
        assertEquals((byte) 2, field(hero(), "facing"));
        hold(UP, 3000);
        int[] stopped = pos(hero());
        hold(UP, 600);
        assertArrayEquals(stopped, pos(hero()));
        assertEquals((byte) 0, field(hero(), "facing"));
        // the row above the hero's box is a blocked tile
        int[] box = (int[]) field(hero(), "bounds");
        Method flag = Emulator.gameClass("GameCanvas").getMethod("hasFlagAt", int.class, int.class, int.class);
        assertTrue((Boolean) flag.invoke(null, box[0] >> 8, (box[1] >> 8) - 1, 8) || (Boolean) flag.invoke(null, box[2] >> 8, (box[1] >> 8) - 1, 8));
    }

    /** The status bar's ammunition text from x 33: a mask of lit rows a column, up to the last lit one. */
    static int[] ammoText(BufferedImage shot) {
        int[] columns = new int[27];
        int end = 0;
        for (int x = 33; x < 60; x++) {
            for (int y = 121; y < 127; y++) {
                if (shot.getRGB(x, y) != shot.getRGB(32, y)) {
                    columns[x - 33] |= 1 << (y - 121);
                    end = x - 32;
                }
            }
        }
        return Arrays.copyOf(columns, end);
    }

    @Test
    public void d_fireShootsAnEnemyDead() throws Exception {
        Object enemy = actor(3);
        assertEquals(1, num(enemy, "kind"));
        place(15, 6);
        hold(RIGHT, 100);
        int[] weapon = (int[]) field(hero(), "weaponSlot");
        int ammo = weapon[1];
        int[] before = ammoText(Emulator.screen());
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(() -> weapon[1] == ammo - 1, 2000));
        // the status bar shows count/max: the count goes down, the max (its last 8 columns) stays
        Thread.sleep(300);
        int[] after = ammoText(Emulator.screen());
        assertTrue(before.length > 12 && after.length > 12);
        assertFalse(Arrays.equals(before, after));
        assertArrayEquals(Arrays.copyOfRange(before, before.length - 8, before.length),
                Arrays.copyOfRange(after, after.length - 8, after.length));
        for (int i = 0; i < 4 && (Boolean) field(enemy, "alive"); i++) {
            Emulator.press(FIRE);
            Thread.sleep(700);
        }
        assertFalse((Boolean) field(enemy, "alive"));
        assertTrue(weapon[1] < ammo - 1);
    }

    @Test
    public void e_pickUpsGiveAmmunitionAndItems() throws Exception {
        int[] weapon = (int[]) field(hero(), "weaponSlot");
        int ammo = weapon[1];
        place(12, 5);
        assertTrue(Emulator.waitFor(() -> weapon[1] == ammo + 10, 2000));
        assertFalse((Boolean) field(actor(7), "alive"));
        int[] items = (int[]) field(hero(), "itemSlot");
        place(25, 4);
        assertTrue(Emulator.waitFor(() -> items[1] == 1, 2000));
    }

    @Test
    public void f_anEnemyThatSeesTheHeroShootsItAndHurtsIt() throws Exception {
        Object enemy = actor(4);
        place(28, 12);
        int hp = num(hero(), "hp");
        assertTrue(Emulator.waitFor(() -> num(hero(), "hp") < hp, 5000));
        assertEquals(1, num(enemy, "state"));
        assertTrue((num(enemy, "flags") & 0x80) != 0);
    }

    @Test
    public void g_whenHitPointsRunOutTheLevelIsLost() throws Exception {
        setField(hero(), "hp", 1);
        assertTrue(Emulator.waitFor(() -> num(hero(), "state") == 1, 5000));
        assertEquals(5, Emulator.get("cameraMode"));
        await(3, 5000);
        // retry: the level starts again
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("menuMode") == 3, 10000));
        Emulator.press(FIRE);
        play();
        assertEquals(20, num(hero(), "hp"));
    }

    @Test
    public void h_theWayOutWinsTheLevel() throws Exception {
        place(37, 9);
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("sceneMode") == 1, 3000));
        await(4, 10000);
        // the results, then the next level's briefing and the level
        assertTrue(Emulator.waitFor(() -> Emulator.get("sprites") != null && ((Object[]) Emulator.get("sprites"))[47] != null, 10000));
        press(FIRE, 6);
        assertEquals(1, Emulator.get("levelIndex"));
        Emulator.press(FIRE);
        play();
    }

    @Test
    public void i_theVehicleCarriesTheHeroAndTakesItsHits() throws Exception {
        Object jeep = actor(2);
        place(5, 9);
        assertTrue(Emulator.waitFor(() -> field(hero(), "vehicle") == jeep, 2000));
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(() -> num(hero(), "state") == 13, 2000));
        assertEquals(1, ((int[]) field(jeep, "stats"))[1]);
        int[] start = pos(jeep);
        hold(RIGHT, 500);
        assertTrue(pos(jeep)[0] >= start[0] + (8 << 8));
        assertArrayEquals(pos(jeep), pos(hero()));
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(() -> num(hero(), "state") == 0, 2000));
    }

    @Test
    public void j_theBossLevelEndsWithItsNotice() throws Exception {
        place(37, 9);
        await(4, 10000);
        assertTrue(Emulator.waitFor(() -> ((Object[]) Emulator.get("sprites"))[47] != null, 10000));
        press(FIRE, 6);
        Emulator.press(FIRE);
        play();
        assertEquals(2, Emulator.get("levelIndex"));
        // the bunker's door starts the boss's scene: it appears and the camera follows it
        Object boss = ((Object[]) field(Emulator.gameClass("Actor"), "actorList"))[8];
        assertFalse((Boolean) field(boss, "spawned"));
        place(31, 9);
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("cameraMode") == 4, 3000));
        assertTrue((Boolean) field(boss, "spawned"));
        // it holds its fire while it is shown, and chases once the scene is skipped
        assertEquals(127, num(boss, "behavior"));
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("cameraMode") == 0, 3000));
        assertEquals(4, num(boss, "behavior"));
        // cheats "God" and "Bullet Full": no damage and no shortage while the boss is shot down
        Emulator.set("cheatFlags", 6);
        for (int i = 0; i < 40 && (Boolean) field(boss, "alive"); i++) {
            int[] b = pos(boss);
            place(b[0] >> 11, b[1] >> 11);
            Emulator.press(FIRE);
            // no press after the shot that kills it: fire during its death scene skips the scene
            Emulator.waitFor(() -> !(Boolean) field(boss, "alive"), 300);
        }
        assertFalse((Boolean) field(boss, "alive"));
        await(30, 10000);
        assertNotNull(Emulator.get("currentText"));
        Emulator.set("cheatFlags", 0);
        Thread.sleep(4000);
        press(FIRE, 4);
    }
}
