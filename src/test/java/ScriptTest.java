import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The levels' script events as a player meets them, on one running game that goes on from level
 * to level with the "lc" cheat: shells (35), the entity and cell tables, "Free Mode", the clue (1)
 * and the vehicle's marker, a chaser sent round the sandbags (30, 31), the rails' trap (36),
 * pulling (23) and the key prompt (38, 39), the countdown (48) and the key sequence (40, 18), the
 * friend that follows (33), the helicopter's camera and the level's end (57).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static final int FIRE = -26, LEFT = -61, RIGHT = -62;

    static Object actorField(String name) {
        return LevelTest.field(Emulator.gameClass("Actor"), name);
    }

    static Object heroField(String name) {
        return LevelTest.field(Emulator.gameClass("Hero"), name);
    }

    /** The first live short-lived actor of that kind, or null. */
    static Object effect(int kind) {
        for (Object a : (Object[]) actorField("effectSlots")) {
            if (a != null && LevelTest.num(a, "kind") == kind && (Boolean) LevelTest.field(a, "alive")) {
                return a;
            }
        }
        return null;
    }

    static Object sprite(int id) {
        return ((Object[]) Emulator.get("sprites"))[id];
    }

    static void at(int x, int y) throws Exception {
        int[] p = (int[]) LevelTest.field(LevelTest.hero(), "position");
        Emulator.onEventThread(() -> {
            p[0] = x << 8;
            p[1] = y << 8;
        });
        Thread.sleep(300);
    }

    /** Wins the level with the "lc" cheat and starts the next one. */
    static void next() {
        ProgressTest.keys(35, '2');
        assertTrue(Emulator.waitFor(() -> LevelTest.state() == 4 || LevelTest.state() == 30, 10000));
        while (LevelTest.state() == 30) {
            Emulator.press(FIRE);
        }
        LevelTest.await(4, 10000);
        assertTrue(Emulator.waitFor(() -> sprite(47) != null, 10000));
        LevelTest.press(FIRE, 6);
        Emulator.press(FIRE);
        LevelTest.await(2, 40000);
    }

    @Test
    public void a_shellsFlyTheirFramesThenBurst() throws Exception {
        new LevelTest().a_newGameGoesThroughTheMenusToTheFirstLevel();
        LevelTest.play();
        ProgressTest.keys(35, '1', '9', '7', '3');
        LevelTest.place(30, 15);
        assertTrue(Emulator.waitFor(() -> effect(41) != null, 3000));
        Object shell = effect(41);
        // 20 frames of flight, far less than its 300 frames of life
        assertTrue(Emulator.waitFor(() -> !(Boolean) LevelTest.field(shell, "alive"), 4000));
        assertEquals(0, ((int[]) LevelTest.field(shell, "vars"))[1]);
    }

    @Test
    public void b_theTablesHoldTheLevelsEntitiesAndCells() throws Exception {
        assertEquals(2, ((short[]) actorField("entityType"))[4]);
        assertEquals(33 * 8 + 4, ((short[]) actorField("entityX"))[4]);
        // the map's first cell is wall, the second one too
        assertEquals(15, ((short[]) actorField("cellValue"))[0]);
        assertEquals(1, ((short[]) actorField("cellX"))[1]);
        // the guard's row follows it: it sees the hero
        LevelTest.place(28, 12);
        assertTrue(Emulator.waitFor(() -> ((short[]) actorField("entityState"))[4] == 1, 5000));
        LevelTest.place(10, 9);
    }

    @Test
    public void c_freeModeWalksThroughWalls() throws Exception {
        LevelTest.place(20, 5);
        LevelTest.hold(RIGHT, 800);
        int stopped = LevelTest.pos(LevelTest.hero())[0];
        assertTrue(stopped < 23 * 8 << 8);
        ProgressTest.keys(35, '3');
        LevelTest.hold(RIGHT, 800);
        assertTrue(LevelTest.pos(LevelTest.hero())[0] > 25 * 8 << 8);
        ProgressTest.keys(35, '3');
        LevelTest.place(10, 9);
    }

    @Test
    public void d_theClueSitsOnTheHeroAndTheMarkerOnTheJeep() throws Exception {
        next();
        // the intro ends with the clue: key 6's marker on the hero
        assertTrue(Emulator.waitFor(() -> effect(37) != null, 15000));
        Object clue = effect(37);
        assertSame(sprite(16), LevelTest.field(clue, "graphics"));
        assertEquals(0, LevelTest.num(clue, "palette"));
        assertSame(LevelTest.field(LevelTest.hero(), "position"), LevelTest.field(clue, "home"));
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("sceneMode") == 0, 5000));
        while (Emulator.get("currentText") != null) {
            Emulator.press(FIRE);
        }
        // touching the jeep, the marker sits on it
        Object jeep = LevelTest.actor(2);
        at(40, 79);
        assertTrue(Emulator.waitFor(() -> LevelTest.field(LevelTest.hero(), "vehicle") == jeep, 2000));
        java.lang.reflect.Method offset = Emulator.gameClass("Hero").getDeclaredMethod("markerOffsetX");
        offset.setAccessible(true);
        assertEquals(4 << 8, offset.invoke(null));
    }

    @Test
    public void e_aChaserSentRoundTheSandbagsIsLetGo() throws Exception {
        next();
        LevelTest.play();
        next();
        LevelTest.play();
        assertEquals(3, Emulator.get("levelIndex"));
        // the machine gun, then the checkpoint
        int[] weapon = (int[]) LevelTest.field(LevelTest.hero(), "weaponSlot");
        LevelTest.place(6, 12);
        assertTrue(Emulator.waitFor(() -> weapon[0] == 6, 2000));
        LevelTest.place(18, 9);
        LevelTest.hold(RIGHT, 600);
        assertTrue(Emulator.waitFor(() -> Emulator.get("savedState") != null, 2000));
        Object chaser = LevelTest.actor(7);
        LevelTest.place(26, 9);
        assertTrue(Emulator.waitFor(() -> LevelTest.num(chaser, "state") == 4, 3000));
        // the camera's target is (195, 43): the view's centre (260, 103) lies past the sandbags
        assertTrue(Emulator.waitFor(() -> Math.abs(LevelTest.pos(chaser)[0] - (260 << 8)) < 6 << 8
                && Math.abs(LevelTest.pos(chaser)[1] - (103 << 8)) < 6 << 8, 7000));
        assertTrue(Emulator.waitFor(() -> LevelTest.num(chaser, "state") != 4 && (Integer) Emulator.get("cameraMode") == 0, 6000));
        // lost and retried from the checkpoint, the hero still has the machine gun
        EndTest.die();
        Emulator.press(FIRE);
        LevelTest.await(2, 10000);
        assertEquals(6, ((int[]) LevelTest.field(LevelTest.hero(), "weaponSlot"))[0]);
    }

    @Test
    public void f_theTrapThrowsTheHeroAndLetsItGo() throws Exception {
        next();
        LevelTest.play();
        Object hero = LevelTest.hero();
        LevelTest.place(12, 9);
        int x = LevelTest.pos(hero)[0];
        assertTrue(Emulator.waitFor(() -> LevelTest.num(hero, "state") == 17, 3000));
        int[] far = {x};
        assertTrue(Emulator.waitFor(() -> {
            far[0] = Math.max(far[0], LevelTest.pos(hero)[0]);
            return LevelTest.num(hero, "state") == 0;
        }, 12000));
        assertTrue(far[0] >= x + (24 << 8));
        assertTrue(Math.abs(LevelTest.pos(hero)[0] - x) < 4 << 8);
    }

    @Test
    public void g_thePrisonerIsPulledAndTheKeyPromptOpensTheGate() throws Exception {
        next();
        LevelTest.play();
        Object hero = LevelTest.hero();
        Object prisoner = LevelTest.actor(11);
        at(47, 87);
        assertTrue(Emulator.waitFor(() -> LevelTest.field(hero, "grabbed") == prisoner, 3000));
        assertEquals(11, LevelTest.num(hero, "state"));
        int x = LevelTest.pos(prisoner)[0];
        LevelTest.hold(LEFT, 1000);
        assertTrue(LevelTest.pos(prisoner)[0] < x - (4 << 8));
        assertTrue(((int[]) heroField("pullPath"))[0] < 0);
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(() -> LevelTest.num(hero, "state") == 0, 2000));
        assertFalse((Boolean) LevelTest.field(prisoner, "paused"));
        // at the gate: a restart from the pause menu drops the prompt
        LevelTest.place(16, 9);
        assertTrue(Emulator.waitFor(() -> (Boolean) Emulator.get("keyPromptActive"), 3000));
        PauseTest.pauseAt(1);
        LevelTest.press(FIRE, 19);
        Emulator.press(PauseTest.RIGHT_SOFT);
        LevelTest.play();
        assertFalse((Boolean) Emulator.get("keyPromptActive"));
        // key 5 within the prompt's three seconds
        LevelTest.place(16, 9);
        assertTrue(Emulator.waitFor(() -> (Boolean) Emulator.get("keyPromptActive"), 3000));
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("promptMarkerActor") >= 0, 2000));
        Object marker = ((Object[]) actorField("actors"))[(Integer) Emulator.get("promptMarkerActor")];
        assertSame(sprite(16), LevelTest.field(marker, "graphics"));
        Emulator.press('5');
        assertTrue(Emulator.waitFor(() -> LevelTest.shown(10), 6000));
        assertFalse((Boolean) Emulator.get("keyPromptActive"));
        assertFalse((Boolean) LevelTest.field(marker, "alive"));
    }

    @Test
    public void h_aMissedSequenceKeyHurtsOnceAndTheCountdownLosesTheLevel() throws Exception {
        next();
        LevelTest.play();
        Object hero = LevelTest.hero();
        int left = LevelTest.num(hero, "countdown");
        assertTrue(left > 140000);
        assertTrue(Emulator.waitFor(() -> LevelTest.num(hero, "countdown") < left, 2000));
        LevelTest.place(7, 15);
        assertTrue(Emulator.waitFor(() -> LevelTest.num(hero, "state") == 18, 3000));
        int hp = LevelTest.num(hero, "hp");
        // key 5 is missed, key 7 is pressed when the script asks for it
        assertTrue(Emulator.waitFor(() -> LevelTest.num(Emulator.gameClass("Hero"), "sequenceInput") == 7, 8000));
        Emulator.press('7');
        assertTrue(Emulator.waitFor(() -> LevelTest.num(hero, "state") == 0, 2000));
        assertEquals(hp - 1, LevelTest.num(hero, "hp"));
        assertEquals(0, LevelTest.num(hero, "stateFlags") & 16384);
        LevelTest.setField(hero, "countdown", 1500);
        LevelTest.await(3, 8000);
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("menuMode") == 3, 10000));
        Emulator.press(FIRE);
        LevelTest.play();
    }

    @Test
    public void i_theFriendFollowsTheHelicoptersCameraTrailsAndTheEndSparesTheHero() throws Exception {
        next();
        LevelTest.play();
        Object friend = LevelTest.actor(14);
        int x = LevelTest.pos(friend)[0];
        LevelTest.place(12, 8);
        assertTrue(Emulator.waitFor(() -> LevelTest.pos(friend)[0] > x + (16 << 8), 4000));
        // the helicopter: flying right, the view's centre stays 32 px behind it
        Object hero = LevelTest.hero();
        LevelTest.place(3, 10);
        assertTrue(Emulator.waitFor(() -> LevelTest.field(hero, "vehicle") == LevelTest.actor(2), 2000));
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(() -> LevelTest.num(hero, "state") == 13, 2000));
        LevelTest.hold(RIGHT, 2500);
        Thread.sleep(1500);
        int screenX = (LevelTest.pos(hero)[0] >> 8) - ((int[]) Emulator.get("cameraPos"))[0];
        assertTrue("hero at " + screenX, Math.abs(screenX - 97) <= 2);
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(() -> LevelTest.num(hero, "state") == 0, 2000));
        // at the way out the end is triggered: nothing hurts the hero any more
        LevelTest.place(37, 9);
        assertTrue(Emulator.waitFor(() -> (Boolean) heroField("endingTriggered"), 3000));
        int hp = LevelTest.num(hero, "hp");
        EndTest.hurt(hero);
        assertEquals(hp, LevelTest.num(hero, "hp"));
        LevelTest.await(4, 10000);
    }
}
