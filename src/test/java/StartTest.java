/*
 * Drives the game in the emulator from the loader through each main-menu screen and out, reading
 * its statics by name and calling its methods on the game's thread. Each test starts where the
 * last one left off: c and d move the cursor on from its last position, and z must run last
 * because it ends the MIDlet. From h on, open() first forces menu state 9, so those tests do not
 * depend on the screen left before them.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start-to-menu job as a player runs it: the MIDlet in MicroEmulator, keys through the
 * emulator's input. The methods run in name order on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, FIRE = -26;

    /** Calls a static method of the running game's GameCanvas on the game's own thread. */
    static Object call(String name, Object... args) {
        // The one-element array carries the result out of the lambda, which may only capture
        // effectively final locals; checked exceptions are wrapped so they can leave the lambda.
        Object[] result = new Object[1];
        Emulator.onEventThread(() -> {
            try {
                for (java.lang.reflect.Method m : Emulator.gameClass("GameCanvas").getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        result[0] = m.invoke(null, args);
                        return;
                    }
                }
                throw new NoSuchMethodException(name);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result[0];
    }

    static Object get(String name) {
        return Emulator.get(name);
    }

    static int state() {
        return (Integer) Emulator.get("gameState");
    }

    static int cursor() {
        return (Integer) Emulator.get("menuCursor");
    }

    static void await(int gameState) {
        assertTrue("state " + gameState + ", now " + state(), Emulator.waitFor(() -> state() == gameState, 10000));
    }

    /**
     * Counts pixels that are not black once alpha is masked off; more than 200 is taken to mean
     * something was drawn.
     */
    static int litPixels() {
        BufferedImage shot = Emulator.screen();
        int lit = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                lit += (shot.getRGB(x, y) & 0xFFFFFF) != 0 ? 1 : 0;
            }
        }
        return lit;
    }

    @Test
    public void a_loaderPacesItsStagesThenAsksForSound() {
        // Taken before start, so the 9000 ms bound covers loading from launch.
        long started = System.currentTimeMillis();
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> state() == 13, 60000));
        // stages 1 to 4 each wait until three seconds after their frame began
        assertTrue(System.currentTimeMillis() - started >= 9000);
        assertEquals(126, ((String[]) Emulator.get("messages")).length);
        assertEquals(82, ((String[]) Emulator.get("helpLines")).length);
        assertTrue((Boolean) Emulator.get("menuSpritesLoaded"));
        Emulator.idle();
        assertTrue(litPixels() > 200);
    }

    @Test
    public void b_rightSoftKeyTurnsSoundOnThenTitleThenMenu() {
        Emulator.press(RIGHT_SOFT);
        await(10);
        boolean[] channels = (boolean[]) Emulator.get("channelEnabled");
        assertTrue(channels[0] && channels[1]);
        Emulator.press('5');
        await(9);
        // no saved progress: item 0 (continue) is not offered
        assertEquals(1, cursor());
        Emulator.idle();
        assertTrue(litPixels() > 200);
    }

    @Test
    public void c_cursorSkipsThePromotionAndWrapsPastBothEnds() throws Exception {
        // no promotion properties in the jar: the stand-in leaves the promotion off
        assertFalse(Emulator.gameClass("Config").getField("extraItems").getBoolean(null));
        // Starting from cursor 1, down skips item 2 while extraItems is false and wraps from 7 to
        // 1, because item 0 is not offered.
        int[] downs = { 3, 4, 5, 6, 7, 1 };
        for (int expected : downs) {
            Emulator.press(DOWN);
            assertTrue(Emulator.waitFor(() -> cursor() == expected, 3000));
        }
        Emulator.press(UP);
        assertTrue(Emulator.waitFor(() -> cursor() == 7, 3000));
    }

    @Test
    public void d_onePressMovesTheCursorOnceAndLockedInputIsIgnored() throws Exception {
        Emulator.press(DOWN);
        // From 7, one press wraps to 1, and the sleep shows that the press is not acted on twice.
        assertTrue(Emulator.waitFor(() -> cursor() == 1, 3000));
        Thread.sleep(600);
        assertEquals(1, cursor());
        // Reset to 0 afterwards, or every later test's keys would be dropped.
        Emulator.set("inputBlockFrames", 1000);
        Emulator.press(DOWN);
        Thread.sleep(400);
        assertEquals(1, cursor());
        Emulator.set("inputBlockFrames", 0);
    }

    @Test
    public void e_hidingStopsSoundAndClearsKeysShowingResumes() throws Exception {
        // Calls the current screen's hideNotify and showNotify by reflection on the event thread,
        // as the platform would.
        Object canvas = javax.microedition.lcdui.Display.getDisplay(Emulator.midlet()).getCurrent();
        java.lang.reflect.Method hide = canvas.getClass().getDeclaredMethod("hideNotify");
        java.lang.reflect.Method show = canvas.getClass().getDeclaredMethod("showNotify");
        hide.setAccessible(true);
        show.setAccessible(true);
        Emulator.onEventThread(() -> {
            try {
                hide.invoke(canvas);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // After hiding, currentSound -1 shows sound stopped; after showing, resumePending must
        // clear and the menu state 9 stays.
        assertTrue((Boolean) Emulator.get("paused"));
        assertEquals(-1, Emulator.get("currentSound"));
        Emulator.onEventThread(() -> {
            try {
                show.invoke(canvas);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertFalse((Boolean) Emulator.get("paused"));
        assertTrue(Emulator.waitFor(() -> !(Boolean) Emulator.get("resumePending"), 3000));
        assertEquals(9, state());
    }

    @Test
    public void f_aStreamedLibraryOnlyReadsForward() throws Exception {
        // Opened with false, entries must be read in rising order, and entry 3 still loads after
        // the null results because it lies ahead of entry 2.
        call("openLib", "/comm", false);
        assertEquals(5, get("entryCount"));
        byte[] help = (byte[]) call("loadEntry", 2, false);
        assertNotNull(help);
        // entry 1 lies behind the stream now, entry 4 does not exist
        assertNull(call("loadEntry", 1, false));
        assertNull(call("loadEntry", 4, false));
        assertNotNull(call("loadEntry", 3, false));
        call("closeLib");
        assertNull(get("entryOffsets"));
    }

    @Test
    public void g_aCachedLibraryReadsInAnyOrder() throws Exception {
        call("openLib", "/comm", true);
        byte[] credits = (byte[]) call("loadEntry", 3, true);
        byte[] messages = (byte[]) call("loadEntry", 1, true);
        assertNotNull(credits);
        assertNotNull(messages);
        call("closeLib");
    }

    static void toMenu() {
        // Changes state on the game's thread instead of with keys.
        call("changeGameState", 9);
        await(9);
    }

    /** Presses a key and waits for the state it leads to. */
    static void press(int key, int expectedState) {
        Emulator.press(key);
        await(expectedState);
    }

    static void open(int item, int expectedState) {
        toMenu();
        // Steps down one item at a time and waits for each move, so no press is lost; item must be
        // one the menu offers, or the loop never ends.
        while (cursor() != item) {
            int before = cursor();
            Emulator.press(DOWN);
            assertTrue(Emulator.waitFor(() -> cursor() != before, 3000));
        }
        press(FIRE, expectedState);
    }

    static int intField(String name) {
        return (Integer) get(name);
    }

    @Test
    public void h_optionsToggleSoundCycleDifficultyAndResetProgress() {
        open(4, 15);
        Emulator.press(-62);
        assertTrue(Emulator.waitFor(() -> !((boolean[]) get("channelEnabled"))[1], 3000));
        Emulator.press(DOWN);
        Emulator.press(-62);
        // difficulty wraps within 0..unlockedDifficulty
        assertTrue(Emulator.waitFor(() -> intField("difficulty") == 0, 3000));
        Emulator.press(-61);
        assertTrue(Emulator.waitFor(() -> intField("difficulty") == 1, 3000));
        // A nonzero unlockedStages gives the reset something to clear: fire opens dialog 19 with
        // message 23, and the right soft key reaches 27, which zeroes it.
        Emulator.set("unlockedStages", 3);
        Emulator.press(DOWN);
        press(FIRE, 19);
        assertEquals(23, intField("dialogMessage"));
        press(RIGHT_SOFT, 27);
        assertEquals(0, intField("unlockedStages"));
        press(FIRE, 15);
        // item 3 is offered only once confirmed: up from 0 lands on 2, down from 2 on 0
        Emulator.press(UP);
        assertTrue(Emulator.waitFor(() -> cursor() == 2, 3000));
        Emulator.press(DOWN);
        assertTrue(Emulator.waitFor(() -> cursor() == 0, 3000));
    }

    @Test
    public void i_highScoresColumnsWrapBothWays() {
        // Left twice goes 1, 0, 3, so the four columns wrap, and right from 3 returns to 0.
        open(3, 23);
        assertEquals(1, intField("scoresDifficulty"));
        Emulator.press(-61);
        Emulator.press(-61);
        assertTrue(Emulator.waitFor(() -> intField("scoresDifficulty") == 3, 3000));
        Emulator.press(-62);
        assertTrue(Emulator.waitFor(() -> intField("scoresDifficulty") == 0, 3000));
        press(LEFT_SOFT, 9);
    }

    @Test
    public void j_helpPagesWrapAndGoBackWhereTheyCameFrom() {
        open(5, 18);
        // Left from page 0 wraps to page 11, and right returns to 0.
        Emulator.press(-61);
        assertTrue(Emulator.waitFor(() -> intField("helpPage") == 11, 3000));
        Emulator.press(-62);
        assertTrue(Emulator.waitFor(() -> intField("helpPage") == 0, 3000));
        press(LEFT_SOFT, 9);
    }

    @Test
    public void k_aboutShowsTheVersionAndRestartsItsScroll() {
        open(6, 17);
        String[] credits = (String[]) get("creditLines");
        assertEquals(83, credits.length);
        assertTrue(credits[1].endsWith(" 1.0.0"));
        int top = intField("creditsY");
        assertTrue(Emulator.waitFor(() -> intField("creditsY") < top - 3, 3000));
        // once every line has passed the scroll starts again at y 80
        Emulator.set("creditsY", 53 - 12 * credits.length);
        assertTrue(Emulator.waitFor(() -> intField("creditsY") >= 70, 3000));
        press(LEFT_SOFT, 9);
        assertNull(get("creditLines"));
    }

    @Test
    public void l_moreGamesTakesKeysUntilTheStandInIsDone() throws Exception {
        // the menu offers item 2 once the stand-in has promotions
        java.lang.reflect.Field extra = Emulator.gameClass("Config").getField("extraItems");
        // Set through the public static field and switched off again at the end, so later tests
        // see item 2 skipped.
        extra.setBoolean(null, true);
        open(2, 16);
        Emulator.press(DOWN);
        Emulator.idle();
        assertEquals(16, state());
        press(LEFT_SOFT, 9);
        extra.setBoolean(null, false);
    }

    @Test
    public void m_downloadPromptWithoutTheUrlPropertyOnlyConfirms() {
        // With confirmed true, item 3 of options is offered, so up from 0 lands on 3.
        Emulator.set("confirmed", true);
        open(4, 15);
        Emulator.press(UP);
        assertTrue(Emulator.waitFor(() -> cursor() == 3, 3000));
        press(FIRE, 28);
        // A second fire leaves state 28 unchanged; down then fire reaches 29.
        Emulator.press(FIRE);
        Emulator.idle();
        assertEquals(28, state());
        Emulator.press(DOWN);
        press(FIRE, 29);
        assertTrue((Boolean) get("confirmed"));
        press(FIRE, 15);
    }

    @Test
    public void z_exitAsksFirstThenEndsTheMidlet() {
        toMenu();
        Emulator.press(UP);
        assertTrue(Emulator.waitFor(() -> cursor() == 7, 3000));
        // Exit is item 7; the left soft key declines, so up must reach item 7 again.
        press(FIRE, 19);
        assertEquals(22, intField("dialogMessage"));
        press(LEFT_SOFT, 9);
        Emulator.press(UP);
        assertTrue(Emulator.waitFor(() -> cursor() == 7, 3000));
        press(FIRE, 19);
        try {
            Emulator.press(RIGHT_SOFT);
        } catch (RuntimeException gone) {
            // the MIDlet is destroyed while it handles the key, so the key's release is never taken
        }
        assertEquals(-1, state());
        assertEquals(-1, intField("currentSound"));
    }
}
