/*
 * Checks progress rules against GameCanvas statics reached by reflection. a and d set inputs and
 * call the game's code directly, while b and c drive the game running in Emulator. Name order runs
 * a, b, c, d, so c presses keys into the game that b starts.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules that progress rests on: the score and medal sums, the record store round trip, the
 * cheat sequences that run() matches and the checkpoint snapshot's bit packing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    /**
     * Every caller passes null as the object, so only static fields work here.
     */
    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Fills difficulty, currentStage, elapsedTime and slots 1 to 3 of scoreValues, zeroes slot 0,
     * then runs computeScore, which fills the array in place. The array returned is the game's
     * own, so the next call overwrites it.
     */
    static int[] score(int difficulty, int stage, int elapsed, int kills, int retries, int bonus) throws Exception {
        field("difficulty").setInt(null, difficulty);
        field("currentStage").setInt(null, stage);
        field("elapsedTime").setInt(null, elapsed);
        int[] values = (int[]) field("scoreValues").get(null);
        values[0] = 0;
        values[1] = kills;
        values[2] = retries;
        values[3] = bonus;
        java.lang.reflect.Method compute = GameCanvas.class.getDeclaredMethod("computeScore");
        compute.setAccessible(true);
        compute.invoke(null);
        return values;
    }

    @Test
    public void a_scoreSumsItsPartsAndPicksTheMedal() throws Exception {
        int[] best = (int[]) field("bestScores").get(null);
        int[] commands = (int[]) field("drawCommands").get(null);
        // Seeds best[17] at 5000, so the 4550 total below must leave it unchanged.
        best[16] = 1000;
        best[17] = 5000;
        // hard (x1.5), stage 1: the time limit 245 is cut to 165, so 2000 - 61000 / 1000 = 1939
        int[] values = score(2, 1, 61165, 4, 1, 2);
        // Slot 4 is the sum of slots 0 to 3: 2900 + 300 - 150 + 1500 = 4550.
        assertArrayEquals(new int[] { 2900, 300, -150, 1500, 4550, 6000 }, values);
        assertEquals(5000, best[17]);
        // The medal is read from the tail of drawCommands: the seventh-last entry, and the last
        // entry as a digit character.
        assertEquals(2, commands[commands.length - 7]);
        assertEquals('2', commands[commands.length - 1]);
        // a total below zero counts as zero, a better total is kept as the stage's best
        assertEquals(0, score(0, 2, 10000000, 0, 30, 0)[4]);
        assertEquals('0', commands[commands.length - 1]);
        assertEquals(2450, score(0, 2, 150000, 2, 0, 1)[4]);
        assertEquals(2450, best[2]);
    }

    @Test
    public void b_settingsAndProgressSurviveTheRecordStore() {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("gameState") == 13, 60000));
        Emulator.set("unlockedStages", 5);
        Emulator.set("furthestStage", 4);
        Emulator.set("unlockedDifficulty", 3);
        ((int[]) Emulator.get("bestScores"))[9] = 1234;
        // saveSettings(true) writes the values set above. They are then overwritten, and
        // saveSettings(false) loads them back, so each assertion shows what came from the record
        // store.
        StartTest.call("saveSettings", true);
        Emulator.set("unlockedStages", 0);
        Emulator.set("unlockedDifficulty", 1);
        ((int[]) Emulator.get("bestScores"))[9] = 0;
        StartTest.call("saveSettings", false);
        assertEquals(5, Emulator.get("unlockedStages"));
        assertEquals(4, Emulator.get("furthestStage"));
        assertEquals(3, Emulator.get("unlockedDifficulty"));
        assertEquals(1234, ((int[]) Emulator.get("bestScores"))[9]);
    }

    @Test
    public void d_theSnapshotPacksTwoBitsAnActor() throws Exception {
        // 55 actors at two bits each need 110 bits, which pack sixteen to an int into the four
        // ints at indices 5 to 8 of savedState.
        Actor.actors = new Actor[55];
        GameCanvas.sprites = new Sprite[56];
        Hero hero = new Hero(0, 100 << 8, 50 << 8, new int[] {1, 20, 15, 40, 3, 0});
        Actor.actors[0] = hero;
        Actor.hero = hero;
        // actor 17 stands, 18 was taken, 19 never was; the hero rides the vehicle with id 2
        Actor.actors[17] = new Actor(2, 0, 0, new int[] {3, 3, 80, 3, -1, 0});
        Actor.actors[18] = new Actor(1, 0, 0, new int[] {101, 10, 14, 0});
        Actor.actors[18].remove();
        hero.vehicle = new Bonus(11, 0, 0, new int[] {34, 12, 2, 4, 0});
        hero.vehicle.index = 2;
        hero.state = 13;
        hero.weaponSlot[1] = 7;
        GameCanvas.captureState();
        // Actor 17 takes bits 2 and 3 of the second packed int (34 = 32 + 2), and actor 18 takes
        // bit 4, giving 3 << 2 | 1 << 4; the hero, actor 0, gives the 3 of the first packed int.
        int[] saved = (int[]) field("savedState").get(null);
        // hero's position, items, ammunition and vehicle, then two bits an actor: flags set, alive
        assertArrayEquals(new int[] {100 << 8, 50 << 8, 3, 7, 2, 3, 3 << 2 | 1 << 4, 0, 0}, saved);
        java.lang.reflect.Method has = GameCanvas.class.getDeclaredMethod("hasFlag", int.class, int.class);
        has.setAccessible(true);
        // Mask 1 tests the low bit of an actor's pair, mask 2 the high bit.
        assertTrue((Boolean) has.invoke(null, 17, 1) && (Boolean) has.invoke(null, 17, 2));
        assertTrue((Boolean) has.invoke(null, 18, 1) && !(Boolean) has.invoke(null, 18, 2));
        assertFalse((Boolean) has.invoke(null, 19, 1) || (Boolean) has.invoke(null, 19, 2));
    }

    /**
     * Waits until frameCounter is at least two frames past its value before the press, so the game
     * handles each key before the next one is sent; a timeout goes unreported.
     */
    static void keys(int... codes) {
        for (int code : codes) {
            int frame = (Integer) Emulator.get("frameCounter");
            Emulator.press(code);
            Emulator.waitFor(() -> (Integer) Emulator.get("frameCounter") > frame + 1, 2000);
        }
    }

    static int cheats() {
        return (Integer) Emulator.get("cheatFlags");
    }

    @Test
    public void c_cheatSequencesToggleTheirBits() throws Exception {
        // 35 is the '#' key, and '#' followed by 1973 sets bit 1 of cheatFlags.
        keys(35, '1', '9', '7', '3');
        assertEquals(1, cheats());
        assertEquals("Open Cheat", Emulator.get("cheatNotice"));
        // the name shows over the screen for a moment, then is gone
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("cheatNoticeTimer") < 30, 2000));
        java.awt.image.BufferedImage shown = Emulator.screen();
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("cheatNoticeTimer") == 0, 5000));
        Thread.sleep(300);
        java.awt.image.BufferedImage gone = Emulator.screen();
        boolean differ = false;
        // Compares the notice's area, x 0 to 129 and y 55 to 75, before and after the timer
        // reaches 0.
        for (int y = 55; y < 76; y++) {
            for (int x = 0; x < 130; x++) {
                differ |= shown.getRGB(x, y) != gone.getRGB(x, y);
            }
        }
        assertTrue(differ);
        // '#7' adds bit 2 here; once the codes are cleared below, the same keys leave the flags at
        // 0.
        keys(35, '7');
        assertEquals(3, cheats());
        // "level" opens every level at once and does not stay set
        keys(35, '4');
        assertEquals(3, cheats());
        assertEquals(8, Emulator.get("unlockedStages"));
        // closing code 0 clears every bit
        keys(35, '1', '9', '7', '3');
        assertEquals(0, cheats());
        keys(35, '7');
        assertEquals(0, cheats());
    }
}
