/*
 * Drives the pause menu through the emulator on one running game, with key presses going in and
 * game fields read back. The tests run in name order, and each one starts from the state the one
 * before it left. The first test starts a new game through the level tests' own steps. pauseAt and
 * pauseAtCursor move the menu cursor. notify calls the canvas's show and hide callbacks the way
 * the platform would.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu as a player runs it, on the first level of one running game: resume, hiding the
 * phone, sound, help and back to the rebuilt level, restart, then main menu and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    static int state() {
        return LevelTest.state();
    }

    static int cursor() {
        return (Integer) Emulator.get("menuCursor");
    }

    /** Pauses with the left soft key and moves the cursor to item. */
    static void pauseAt(int item) {
        // Each press is awaited until the cursor changes, so a press that moves nothing fails
        // after three seconds instead of looping forever.
        LevelTest.press(LEFT_SOFT, 5);
        while (cursor() != item) {
            int before = cursor();
            Emulator.press(item < 3 ? DOWN : UP);
            assertTrue(Emulator.waitFor(() -> cursor() != before, 3000));
        }
    }

    static void notify(String name) throws Exception {
        Object canvas = javax.microedition.lcdui.Display.getDisplay(Emulator.midlet()).getCurrent();
        Method m = canvas.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        // The call runs on the event thread like the platform's own callbacks, and any failure
        // comes back as a RuntimeException.
        Emulator.onEventThread(() -> {
            try {
                m.invoke(canvas);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void a_leftSoftKeyPausesAndResumeGoesBack() throws Exception {
        // Being first by name, this test reaches the first level itself, and every later test
        // plays on from here.
        new LevelTest().a_newGameGoesThroughTheMenusToTheFirstLevel();
        LevelTest.play();
        LevelTest.place(10, 9);
        int[] at = LevelTest.pos(LevelTest.hero());
        LevelTest.press(LEFT_SOFT, 5);
        // Cursor positions 0 to 5 index this list, so pauseAt's items stay within 0 to 5.
        assertArrayEquals(new int[] {3, 6, 32, 4, 7, 5}, (int[]) Emulator.get("pauseMenuItems"));
        assertEquals(0, cursor());
        // the list is drawn, and the level stands still
        Thread.sleep(300);
        assertTrue(StartTest.litPixels() > 100);
        // An arrow pressed while paused must leave the hero where it stood.
        Emulator.press(RIGHT);
        Thread.sleep(300);
        assertArrayEquals(at, LevelTest.pos(LevelTest.hero()));
        LevelTest.press(FIRE, 2);
        LevelTest.hold(RIGHT, 300);
        assertTrue(LevelTest.pos(LevelTest.hero())[0] > at[0]);
    }

    @Test
    public void b_hidingThePhonePausesTheLevel() throws Exception {
        notify("hideNotify");
        assertEquals(5, state());
        assertTrue((Boolean) Emulator.get("paused"));
        // Showing the phone again clears the flag but keeps state 5, so only the confirm key
        // resumes the level.
        notify("showNotify");
        assertFalse((Boolean) Emulator.get("paused"));
        Thread.sleep(300);
        assertEquals(5, state());
        LevelTest.press(FIRE, 2);
    }

    @Test
    public void c_soundItemTurnsSoundOffAndOn() {
        // Channel 1 is toggled twice, so the sound ends as it started.
        boolean on = ((boolean[]) Emulator.get("channelEnabled"))[1];
        pauseAt(2);
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(() -> ((boolean[]) Emulator.get("channelEnabled"))[1] != on, 3000));
        // the arrows toggle it too
        Emulator.press(RIGHT);
        assertTrue(Emulator.waitFor(() -> ((boolean[]) Emulator.get("channelEnabled"))[1] == on, 3000));
        assertEquals(5, state());
        // Two presses up take the cursor from item 2 back to item 0, which resumes the level.
        Emulator.press(UP);
        Emulator.press(UP);
        LevelTest.press(FIRE, 2);
    }

    @Test
    public void d_helpShowsItsPagesThenTheLevelIsBuiltAgain() throws Exception {
        pauseAt(3);
        LevelTest.press(FIRE, 18);
        // the help screen frees the level's map buffer for its own sprites
        assertNull(Emulator.get("bufferImage"));
        Emulator.press(RIGHT);
        assertTrue(Emulator.waitFor(() -> (Integer) Emulator.get("helpPage") == 1, 3000));
        LevelTest.press(LEFT_SOFT, 5);
        assertNotNull(Emulator.get("bufferImage"));
        assertNotNull(Emulator.get("tileSprites"));
        assertEquals(0, cursor());
        LevelTest.press(FIRE, 2);
        // the map is drawn again: the ground's colour fills most of the view
        Thread.sleep(500);
        java.awt.image.BufferedImage shot = Emulator.screen();
        int ground = 0;
        // Every second pixel of a 130 by 120 area gives 65 × 60 = 3900 samples, and more than 1000
        // must match the ground's colour.
        for (int y = 0; y < 120; y += 2) {
            for (int x = 0; x < 130; x += 2) {
                ground += (shot.getRGB(x, y) & 0xFFFFFF) == 0x305828 ? 1 : 0;
            }
        }
        assertTrue("ground pixels " + ground, ground > 1000);
    }

    @Test
    public void e_restartAsksFirstThenStartsTheLevelAgain() throws Exception {
        // The hero is moved off its start point so the restart's return to it shows.
        LevelTest.place(14, 12);
        pauseAt(1);
        LevelTest.press(FIRE, 19);
        assertEquals(20, Emulator.get("dialogMessage"));
        // the left soft key goes back to the pause menu
        LevelTest.press(LEFT_SOFT, 5);
        // The game is already paused, so pauseAt would press the left soft key again; only the
        // cursor is moved.
        pauseAtCursor(1);
        LevelTest.press(FIRE, 19);
        Emulator.press(RIGHT_SOFT);
        LevelTest.play();
        assertArrayEquals(new int[] {52 << 8, 79 << 8}, LevelTest.pos(LevelTest.hero()));
        assertEquals(0, ((int[]) Emulator.get("scoreValues"))[2]);
    }

    /**
     * Presses down until the cursor reaches item, with no wait or time limit between presses.
     */
    static void pauseAtCursor(int item) {
        while (cursor() != item) {
            Emulator.press(DOWN);
        }
    }

    @Test
    public void g_exitAsksFirstAndMainMenuLeavesTheLevel() {
        // Exit asks with message 22 and main menu with message 21. Confirming main menu reaches
        // state 9 and frees the map buffer.
        pauseAt(5);
        LevelTest.press(FIRE, 19);
        assertEquals(22, Emulator.get("dialogMessage"));
        LevelTest.press(LEFT_SOFT, 5);
        pauseAtCursor(4);
        LevelTest.press(FIRE, 19);
        assertEquals(21, Emulator.get("dialogMessage"));
        Emulator.press(RIGHT_SOFT);
        LevelTest.await(9, 10000);
        assertNull(Emulator.get("bufferImage"));
    }
}
