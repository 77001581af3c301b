import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Defeat, victory and progress as a player runs them, on one game: the first level's checkpoint,
 * losing and retrying from it or from the start, winning and the score, quitting and starting the
 * MIDlet again with the progress kept, then the last level's ending and the credits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, RIGHT = -62, FIRE = -26;

    static int intField(String name) {
        return (Integer) Emulator.get(name);
    }

    /** Hits an actor for 99 hit points with its own hurt, on the event thread. */
    static void hurt(Object actor) {
        Emulator.onEventThread(() -> {
            try {
                java.lang.reflect.Method hurt = actor.getClass().getDeclaredMethod("hurt", int.class);
                hurt.setAccessible(true);
                hurt.invoke(actor, 99);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The hero is hit for all its hit points: it dies, and the lost level's menu comes up. */
    static void die() throws Exception {
        hurt(LevelTest.hero());
        LevelTest.await(3, 5000);
        // the failure animation, then the menu
        assertEquals(1, intField("menuMode"));
        assertTrue(Emulator.waitFor(() -> intField("menuMode") == 3, 10000));
    }

    static int[] saved() {
        return (int[]) Emulator.get("savedState");
    }

    @Test
    public void a_checkpointTakesTheSnapshot() throws Exception {
        new LevelTest().a_newGameGoesThroughTheMenusToTheFirstLevel();
        LevelTest.play();
        // the ammunition box is taken before the checkpoint
        int[] weapon = (int[]) LevelTest.field(LevelTest.hero(), "weaponSlot");
        LevelTest.place(12, 5);
        assertTrue(Emulator.waitFor(() -> weapon[1] == 25, 2000));
        assertNull(saved());
        LevelTest.place(18, 9);
        LevelTest.hold(RIGHT, 600);
        assertTrue(Emulator.waitFor(() -> saved() != null, 2000));
        assertTrue(LevelTest.shown(18));
        int[] s = saved();
        assertEquals(25, s[3]);
        assertEquals(-1, s[4]);
        assertTrue(s[0] > 19 * 8 << 8);
    }

    @Test
    public void b_defeatRetriesFromTheCheckpoint() throws Exception {
        int[] at = {saved()[0], saved()[1]};
        int[] score = (int[]) Emulator.get("scoreValues");
        int kills = score[1];
        Emulator.press(FIRE);
        // the guard past the checkpoint is killed
        hurt(LevelTest.actor(4));
        assertEquals(kills + 1, score[1]);
        LevelTest.place(30, 9);
        die();
        assertEquals(0, intField("menuCursor"));
        Emulator.press(FIRE);
        LevelTest.await(2, 10000);
        Object hero = LevelTest.hero();
        assertArrayEquals(at, LevelTest.pos(hero));
        assertEquals(20, LevelTest.num(hero, "hp"));
        assertEquals(25, ((int[]) LevelTest.field(hero, "weaponSlot"))[1]);
        // the scores are the checkpoint's again, plus one retry
        assertEquals(kills, score[1]);
        assertEquals(1, score[2]);
        // what was taken stays taken, what stands is there again, the way out too
        Object[] scene = (Object[]) LevelTest.field(Emulator.gameClass("Actor"), "actorList");
        assertFalse((Boolean) LevelTest.field(scene[7], "spawned"));
        assertTrue((Boolean) LevelTest.field(scene[4], "spawned"));
        assertTrue((Boolean) LevelTest.field(scene[9], "spawned"));
        assertEquals(0, intField("sceneMode"));
        // retries add up
        die();
        Emulator.press(FIRE);
        LevelTest.await(2, 10000);
        assertEquals(kills, score[1]);
        assertEquals(2, score[2]);
    }

    @Test
    public void c_defeatCanRestartTheLevel() throws Exception {
        die();
        Emulator.press(DOWN);
        LevelTest.press(FIRE, 19);
        assertEquals(20, intField("dialogMessage"));
        Emulator.press(RIGHT_SOFT);
        LevelTest.play();
        assertArrayEquals(new int[] {52 << 8, 79 << 8}, LevelTest.pos(LevelTest.hero()));
        assertNull(saved());
        // a restart is no retry
        assertEquals(0, ((int[]) Emulator.get("scoreValues"))[2]);
    }

    @Test
    public void d_victoryShowsTheScoreAndKeepsTheBest() throws Exception {
        LevelTest.place(37, 9);
        LevelTest.await(4, 10000);
        // the bars close, then the results
        assertTrue(Emulator.waitFor(() -> intField("menuCursor") > 12 && intField("letterboxHeight") > 60, 10000));
        int[] score = (int[]) Emulator.get("scoreValues");
        assertEquals(score[0] + score[1] + score[2] + score[3], score[4]);
        assertTrue(score[4] > 0);
        int[] best = (int[]) Emulator.get("bestScores");
        assertEquals(score[4], best[8]);
        assertEquals(score[4], score[5]);
        Thread.sleep(300);
        assertTrue(StartTest.litPixels() > 300);
        // on to the next level
        LevelTest.press(FIRE, 6);
        Emulator.press(FIRE);
        LevelTest.play();
    }

    @Test
    public void e_quittingAndStartingAgainKeepsTheProgress() throws Exception {
        int best = ((int[]) Emulator.get("bestScores"))[8];
        PauseTest.pauseAt(5);
        LevelTest.press(FIRE, 19);
        // the exit ends the MIDlet while it takes the key
        Object canvas = javax.microedition.lcdui.Display.getDisplay(Emulator.midlet()).getCurrent();
        java.lang.reflect.Method key = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        key.setAccessible(true);
        Emulator.onEventThread(() -> {
            try {
                key.invoke(canvas, RIGHT_SOFT);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(Emulator.waitFor(() -> LevelTest.state() == -1, 5000));
        Emulator.restart();
        LevelTest.await(13, 60000);
        LevelTest.press(RIGHT_SOFT, 10);
        LevelTest.press('5', 9);
        assertEquals(2, intField("unlockedStages"));
        assertEquals(1, intField("furthestStage"));
        assertEquals(best, ((int[]) Emulator.get("bestScores"))[8]);
        assertTrue(((boolean[]) Emulator.get("channelEnabled"))[1]);
        // the menu offers to continue, which goes to the level select at the reached level
        assertEquals(0, intField("menuCursor"));
        LevelTest.press(FIRE, 7);
        assertEquals(1, intField("stageCursor"));
        LevelTest.press(LEFT_SOFT, 9);
    }

    @Test
    public void f_theLastLevelEndsWithTheEndingThenTheCredits() throws Exception {
        // the cheat "level" opens every level: continue goes to the last one
        ProgressTest.keys(35, '1', '9', '7', '3');
        ProgressTest.keys(35, '4');
        ProgressTest.keys(35, '1', '9', '7', '3');
        LevelTest.press(FIRE, 7);
        assertEquals(7, intField("stageCursor"));
        LevelTest.press(FIRE, 6);
        Emulator.press(FIRE);
        LevelTest.play();
        LevelTest.place(37, 9);
        LevelTest.await(4, 10000);
        assertTrue(Emulator.waitFor(() -> intField("menuCursor") > 12 && intField("letterboxHeight") > 60, 10000));
        // the first confirm shows the ending: its scene (task 30) marches across the screen
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(() -> intField("bonusTimer") > 0, 3000));
        Object[][] groups = (Object[][]) Emulator.get("taskActors");
        int slot = 0;
        while (groups[slot] == null) {
            slot++;
        }
        assertEquals(30, ((int[]) Emulator.get("taskIds"))[slot]);
        Object first = groups[slot][0];
        int x = LevelTest.pos(first)[0];
        assertTrue(Emulator.waitFor(() -> LevelTest.pos(first)[0] > x + (8 << 8), 3000));
        assertTrue(StartTest.litPixels() > 300);
        // the next one the credits, whose right soft key goes back to the menu
        LevelTest.press(FIRE, 17);
        assertTrue((Boolean) Emulator.get("endingCredits"));
        assertEquals(0, intField("levelIndex"));
        assertEquals(7, intField("furthestStage"));
        Emulator.press(RIGHT_SOFT);
        LevelTest.await(9, 10000);
    }
}
