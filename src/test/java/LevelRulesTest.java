import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules the level jobs rest on, called on the game's own classes: blocked tiles and line of sight,
 * the script interpreter's waits, rewinds and task slots, the camera's bounds, damage and death.
 */
public class LevelRulesTest {
    static Object call(String name, Object... args) throws Exception {
        return RulesTest.call(name, args);
    }

    static Object get(String name) throws Exception {
        return RulesTest.get(name);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * A 10 x 6 map: a wall (15) down column 5 but for row 0, water (8) in column 2, rows 3 to 5.
     * The hero stands at cell (1, 1); the script pack has tasks 0 and 1 as given.
     */
    static Hero level(byte[]... tasks) throws Exception {
        byte[] cells = new byte[60];
        for (int row = 1; row < 6; row++) {
            cells[row * 10 + 5] = 15;
        }
        for (int row = 3; row < 6; row++) {
            cells[row * 10 + 2] = 8;
        }
        GameCanvas.mapWidth = 10;
        GameCanvas.mapHeight = 6;
        GameCanvas.mapPixelWidth = 10 << 11;
        GameCanvas.mapPixelHeight = 6 << 11;
        GameCanvas.collisionMap = cells;
        GameCanvas.mappedBytes = new byte[60];
        for (int i = 0; i < 60; i++) {
            GameCanvas.updateTile(i % 10, i / 10);
        }
        java.io.ByteArrayOutputStream script = new java.io.ByteArrayOutputStream();
        script.write(0);
        for (byte[] t : tasks) {
            script.write(t.length);
            script.write(0);
            script.write(t, 0, t.length);
        }
        GameCanvas.taskScripts = script.toByteArray();
        call("stopAllTasks");
        set("sceneMode", 0);
        GameCanvas.cheatFlags = 0;
        Actor.reset();
        GameCanvas.sprites = new Sprite[56];
        Actor.actors = new Actor[55];
        Actor.pending = new Actor[55];
        Actor.actorList = new Actor[10];
        Hero hero = new Hero(0, 12 << 8, 15 << 8, new int[] {1, 20, 15, 40, 0});
        Actor.hero = hero;
        hero.index = 0;
        hero.init();
        return hero;
    }

    static Actor enemy(int col, int row, int hp, int deathTask) {
        Actor a = new Actor(2, (col * 8 + 4) << 8, (row * 8 + 7) << 8, new int[] {3, hp, 80, 3, deathTask, 0});
        a.index = Actor.count;
        a.init();
        return a;
    }

    static void run(int slot) throws Exception {
        call("runTask", false, slot);
    }

    @Before
    public void clean() throws Exception {
        level();
    }

    @Test
    public void blockedTilesStopWalkingSightPassesOverLowOnes() throws Exception {
        Hero hero = level();
        int[] box = {4 << 11, 8 << 8, (5 << 11) + 256, 12 << 8};
        assertTrue(GameCanvas.isAreaBlocked(box, 8, null));
        box[2] = (5 << 11) - 1;
        assertFalse(GameCanvas.isAreaBlocked(box, 8, null));
        assertTrue(GameCanvas.isAreaBlocked(new int[] {-1, 0, 256, 256}, 8, null));
        // walking right along row 1 stops with the box's right edge in the cell before the wall
        hero.move(40 << 8, 0);
        assertEquals((5 << 11) - 1, hero.bounds[2]);
        assertFalse(hero.move(1 << 8, 0));
        // over the wall's gap in row 0 the hero goes on
        hero.position[1] = 7 << 8;
        hero.updateBounds();
        assertTrue(hero.move(8 << 8, 0));
        // a line across the wall is not clear, one along row 0 is
        assertFalse(GameCanvas.isPathClear(new int[] {12 << 8, 20 << 8}, new int[] {60 << 8, 20 << 8}, 8));
        assertTrue(GameCanvas.isPathClear(new int[] {12 << 8, 4 << 8}, new int[] {60 << 8, 4 << 8}, 8));
        // shots and eyes pass over water (low) but not through the wall (tall)
        Actor a = enemy(0, 4, 3, -1);
        assertTrue(a.canHit(new int[] {(4 * 8 + 4) << 8, (4 * 8 + 7) << 8}));
        assertFalse(a.canHit(new int[] {(8 * 8 + 4) << 8, (4 * 8 + 7) << 8}));
        assertTrue(GameCanvas.isAreaBlocked(new int[] {2 << 11, 4 << 11, (2 << 11) + 10, (4 << 11) + 10}, 8, null));
    }

    @Test
    public void anEnemySeesTheHeroInItsConeAndClearLineThenShoots() throws Exception {
        Hero hero = level();
        Actor a = enemy(4, 1, 3, -1);
        // it faces left (6) and the hero is 3 cells to its left: seen, it turns and shoots
        for (int i = 0; i < 12; i++) {
            a.updateState();
        }
        assertEquals(1, a.state);
        assertTrue(a.hasFlag(0x80));
        Actor.flushPending();
        assertEquals(1, Actor.countActors(Actor.effectSlots, Actor.ENEMY_SHOT));
        // one behind the wall does not see the hero
        Actor b = enemy(7, 3, 3, -1);
        b.facing = 6;
        for (int i = 0; i < 12; i++) {
            b.updateState();
        }
        assertEquals(0, b.state);
        assertEquals(6, GameCanvas.nearestDirection8(hero.position, b.position));
    }

    @Test
    public void aWaitHoldsItsTaskForItsCount() throws Exception {
        level(new byte[] {42, 2, 43, 4, 1});
        call("scheduleTask", 0, 0);
        // the call that reads Wait(2) and the next one return; the third goes on
        assertEquals(0, get("sceneMode"));
        run(0);
        assertEquals(0, get("sceneMode"));
        run(0);
        assertEquals(1, get("sceneMode"));
        // at its end the task stops and frees its slot
        run(0);
        assertNull(((Actor[][]) get("taskActors"))[0]);
    }

    @Test
    public void waitEndAnimRewindsUntilTheSpriteIsDone() throws Exception {
        level();
        Sprite sprite = new Sprite(5);
        // one palette, one module, one frame, one animation of two steps of a tick each
        sprite.load(new byte[] {0, 1, 1, 2, 3, 1, 4, 4, 0, 0, 1, 1, 0, 0, 0, 1, 2, 0, 1, 0, 1}, 0);
        level(new byte[] {21, 0, 0, 5, 10, 0, 10, 0, 0, 26, 0, 0, 41, 0, 43, 4, 1});
        GameCanvas.sprites[5] = sprite;
        call("scheduleTask", 0, 0);
        Actor s = ((Actor[][]) get("taskActors"))[0][0];
        assertEquals(55, s.kind);
        assertEquals(10 << 8, s.position[0]);
        run(0);
        assertEquals(0, get("sceneMode"));
        run(0);
        assertTrue(s.isAnimationDone());
        assertEquals(1, get("sceneMode"));
    }

    @Test
    public void threeTaskSlotsTheOldestGivesWay() throws Exception {
        byte[] long1 = {42, (byte) 200, 43, 4, 1};
        level(long1, long1, long1, long1);
        for (int t = 0; t < 4; t++) {
            call("scheduleTask", t, 0);
        }
        // task 3 took slot 0, where task 0 was flushed: run to its end at once
        assertArrayEquals(new int[] {3, 1, 2}, (int[]) get("taskIds"));
        assertEquals(1, get("sceneMode"));
        Actor[][] groups = (Actor[][]) get("taskActors");
        assertNotNull(groups[0]);
        assertNotNull(groups[1]);
        assertNotNull(groups[2]);
    }

    @Test
    public void theCameraStaysInsideTheMap() throws Exception {
        Hero hero = level();
        GameCanvas.mapWidth = 40;
        GameCanvas.mapHeight = 20;
        call("setCameraPos", 0, 0);
        int[] view = GameCanvas.viewBounds;
        assertArrayEquals(new int[] {0, 0, 320 - 131, 160 - 121}, view);
        hero.position[0] = 318 << 8;
        hero.position[1] = 158 << 8;
        call("updateCameraTarget");
        int[] target = (int[]) get("cameraGoal");
        assertEquals(189, target[0]);
        assertEquals(39, target[1]);
        // the hero far ahead and the camera 5 px short of the map's edge: it stops at the edge
        GameCanvas.cameraPos = new int[] {184, 39};
        call("updateCamera", true);
        assertArrayEquals(new int[] {189, 39}, GameCanvas.cameraPos);
        hero.position[0] = 2 << 8;
        hero.position[1] = 2 << 8;
        call("centerCameraOnPlayer");
        assertArrayEquals(new int[] {0, 0}, GameCanvas.cameraPos);
    }

    @Test
    public void shotsSpendAmmunitionUnlessBulletFull() throws Exception {
        Hero hero = level();
        set("keysPressed", 16384);
        hero.control();
        assertEquals(14, hero.weaponSlot[1]);
        GameCanvas.cheatFlags = 4;
        hero.control();
        assertEquals(40, hero.weaponSlot[1]);
        Actor.flushPending();
        assertEquals(2, Actor.countActors(Actor.effectSlots, Actor.SHOT));
        set("keysPressed", 0);
    }

    @Test
    public void hitsKillEnemiesAndTheHero() throws Exception {
        Hero hero = level(new byte[] {42, 50}, new byte[] {42, 50});
        Actor a = enemy(4, 1, 3, 1);
        a.hurt(1);
        assertEquals(2, a.hp);
        assertTrue(a.alive);
        assertEquals(1, a.state);
        a.hurt(2);
        assertFalse(a.alive);
        assertFalse(a.hasFlag(0x80));
        // its death starts its task and leaves a blast
        assertEquals(1, ((int[]) get("taskIds"))[0]);
        Actor.flushPending();
        assertEquals(1, Actor.countActors(Actor.effectSlots, Actor.BLAST));
        // "God" keeps the hero's hit points
        GameCanvas.cheatFlags = 2;
        hero.hurt(5);
        assertEquals(20, hero.hp);
        GameCanvas.cheatFlags = 0;
        hero.hurt(5);
        assertEquals(15, hero.hp);
        assertTrue(hero.hitTimer > 0);
        assertTrue(GameCanvas.shaking);
        hero.hurt(15);
        assertEquals(1, hero.state);
        assertTrue(hero.isDead());
        assertEquals(5, get("cameraMode"));
    }

    @Test
    public void aKeyPromptMissedStartsNothingAndASequenceKeyMissedHurts() throws Exception {
        Hero hero = level(new byte[] {42, 50}, new byte[] {42, 50});
        call("triggerEvent", 38, 5, 0, false);
        call("triggerEvent", 39, 1, 0, false);
        assertFalse((Boolean) get("keyPromptActive"));
        assertNull(((Actor[][]) get("taskActors"))[0]);
        // the key pressed in time: the task starts
        call("triggerEvent", 38, 5, 0, false);
        set("promptKeyPressed", true);
        call("triggerEvent", 39, 1, 0, false);
        assertEquals(1, ((int[]) get("taskIds"))[0]);
        // the sequence asks for key 5; its ten seconds run out
        call("triggerEvent", 40, 3, 0, false);
        call("triggerEvent", 18, 5, 0, false);
        GameCanvas.frameDuration = 10000;
        hero.updateState();
        assertEquals(19, hero.hp);
        assertEquals(18, hero.state);
        assertEquals(-1, Hero.sequenceInput);
    }

    @Test
    public void aVehicleTakesTheHitsUntilItsLivesRunOut() throws Exception {
        Hero hero = level();
        Bonus jeep = new Bonus(11, 12 << 8, 15 << 8, new int[] {34, 4, 2, 4, 0});
        hero.vehicle = jeep;
        hero.state = 13;
        hero.hurt(5);
        assertEquals(20, hero.hp);
        assertEquals(4, jeep.hp);
        assertEquals(1, jeep.stats[2]);
        hero.hurt(4);
        assertFalse(jeep.alive);
        assertEquals(0, hero.state);
        assertNull(hero.vehicle);
    }
}
