/*
 * Drives one shared game through level 0 with simulated keys, then checks the hero's fields, the
 * camera and the saved records. JUnit runs the methods in name order, so the a_ to m_ prefixes set
 * the sequence. Each test starts where the previous one left the hero, so running one alone or
 * reordering them breaks the positions they expect. Most steps hold or tap a key until a condition
 * lambda turns true within a timeout, then assert on values Game reads by name.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero played through level 0 from a new game, each step from where the last one left it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelZeroTest {
    /**
     * Created once and shared by every test, so state carries from one method to the next.
     */
    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Game.newGame();
    }

    /**
     * Calls the player's getRect; element 3 is the value c_ expects to read 20 while squatting and
     * 32 after.
     */
    int[] rect() throws Exception {
        return (int[]) Game.call(game.get("player"), "getRect", false);
    }

    @Test
    public void a_walkTurnAndCameraLead() throws Exception {
        game.holdFor(Game.RIGHT, 300);
        assertTrue(game.num("player.posX") > 200);
        assertEquals(1, game.num("player.facing"));
        // While facing right the camera leads the hero: with posX 250 it expects cameraX 250 + 100
        // - 176 = 174.
        assertEquals(game.num("player.posX") + 100 - 176, game.num("cameraX"));
        game.tap(Game.LEFT);
        assertEquals(0, game.num("player.facing"));
        assertEquals(0, game.num("player.flags") & 1);
        // Gives the camera time to swing to the left-facing lead, posX - 100, which is checked
        // next.
        Thread.sleep(600);
        assertEquals(game.num("player.posX") - 100, game.num("cameraX"));
        game.tap(Game.RIGHT);
    }

    @Test
    public void b_jumpRisesAndLandsOnTheFloor() throws Exception {
        // 288 is the floor posY and top keeps the smallest posY seen, so a jump must reach 270 or
        // less, at least 18 above the floor, before the hero is back at 288 with dy 0.
        int[] top = {288};
        game.tap(Game.UP);
        Game.waitFor(() -> {
            top[0] = Math.min(top[0], game.num("player.posY"));
            return top[0] < 288 && game.num("player.posY") == 288 && game.num("player.dy") == 0;
        }, 3000);
        assertTrue(top[0] <= 270);
    }

    @Test
    public void c_squatLowersTheBodyWhileDownIsHeld() throws Exception {
        game.press(Game.DOWN);
        Game.waitFor(() -> game.num("player.sequence") == 7, 2000);
        assertEquals(20, rect()[3]);
        game.release(Game.DOWN);
        Game.waitFor(() -> game.num("player.sequence") == 0, 2000);
        assertEquals(32, rect()[3]);
    }

    @Test
    public void d_coinCountsAndStrikeKillsTheMonster() throws Exception {
        game.hold(Game.RIGHT, () -> game.num("player.posX") > 285, 5000);
        assertEquals(1, game.num("player.coins"));
        Game.waitFor(() -> !game.is("pickups[0].active"), 1000);
        // The monster reference is read once, so the FIRE loop keeps testing that same object's
        // alive field.
        Object monster = game.get("actors[1]");
        game.hold(Game.FIRE, () -> !(Boolean) Game.get(monster, "alive"), 8000);
    }

    @Test
    public void e_wallStopsTheHeroAtTheFirstStep() throws Exception {
        int[] last = {0, 0};
        game.hold(Game.RIGHT, () -> {
            // last[0] is the previous posX and last[1] counts polls in a row where it did not
            // change; five 100 ms polls without movement mean the wall has stopped the hero, at 26
            // * 16 - 8 = 408.
            last[1] = game.num("player.posX") == last[0] ? last[1] + 1 : 0;
            last[0] = game.num("player.posX");
            sleep(100);
            return last[1] == 5;
        }, 10000);
        assertEquals(26 * 16 - 8, game.num("player.posX"));
        assertEquals(288, game.num("player.posY"));
    }

    @Test
    public void f_boxPushedOntoThePlateHidesThePropAndPansTheCamera() throws Exception {
        // Walking left ends at gameState 8; the plate must then read sequence 3 with the walker as
        // its target.
        game.hold(Game.LEFT, () -> game.num("gameState") == 8, 15000);
        assertEquals(3, game.num("plates[0].sequence"));
        assertSame(game.get("walkers[0]"), game.get("plates[0].target"));
        // While in state 9 the camera must reach x 400 or more; 200 ms after state 2 it must be
        // back below 100, with the prop gone.
        game.waitState(9);
        assertTrue(game.num("cameraX") >= 400);
        game.waitState(2);
        assertFalse(game.is("props[0].active"));
        Thread.sleep(200);
        assertTrue(game.num("cameraX") < 100);
    }

    @Test
    public void g_stairsLeadToASavePointThatSaves() throws Exception {
        boolean[] flashed = {false};
        // flashed gathers whether collidedFlag was set at any point during the climb, and the wait
        // after the loop keeps polling until it has been.
        game.hold(Game.THREE, () -> {
            flashed[0] |= game.is("player.collidedFlag");
            return game.num("player.posY") == 160 && game.num("player.posX") > 690;
        }, 25000);
        Game.waitFor(() -> flashed[0] |= game.is("player.collidedFlag"), 2000);
        assertEquals(700, game.num("player.spawnX"));
        assertEquals(160, game.num("player.spawnY"));
        // Opening with createIfNecessary false throws if the store does not exist, so the save
        // must already have happened; record 1 must be 38 bytes with byte 36 zero.
        RecordStore data = RecordStore.openRecordStore("data", false);
        byte[] saved = data.getRecord(1);
        assertEquals(36 + 2, saved.length);
        assertEquals(0, saved[36]);
        RecordStore info = RecordStore.openRecordStore("info1", false);
        assertEquals(game.num("player.maxHealth"), info.getRecord(1)[6]);
    }

    @Test
    public void h_flameBurnsInTurnsAndHurtsOnceWhileTheHeroBlinks() throws Exception {
        boolean[] lit = new boolean[2];
        Game.waitFor(() -> {
            // Index 1 marks a poll where the trap width is 8 and index 0 any other width; the wait
            // ends once both have been seen.
            lit[game.num("traps[0].width") == 8 ? 1 : 0] = true;
            return lit[0] && lit[1];
        }, 5000);
        int health = game.num("player.health");
        game.hold(Game.RIGHT, () -> game.num("player.health") < health, 8000);
        assertEquals(health - 1, game.num("player.health"));
        // After the hit the hero is not vulnerable, so a direct hurt(2) leaves health unchanged
        // while idleTimer runs; vulnerability must return within 4 s.
        assertFalse(game.is("player.vulnerable"));
        Game.call(game.get("player"), "hurt", 2);
        assertEquals(health - 1, game.num("player.health"));
        assertTrue(game.num("player.idleTimer") > 0);
        Game.waitFor(() -> game.is("player.vulnerable"), 4000);
    }

    @Test
    public void i_beltCarriesTheHero() throws Exception {
        // Walking right until posY 208 reaches the lower floor, and stepping back left under x
        // 1068 lands on the belt, which then moves the hero right with no key held.
        game.hold(Game.RIGHT, () -> game.num("player.posY") == 208, 10000);
        game.hold(Game.LEFT, () -> game.num("player.posX") < 1068, 5000);
        Game.waitFor(() -> game.get("player.attached") == game.get("belts[0]"), 2000);
        int x = game.num("player.posX");
        Thread.sleep(300);
        assertTrue(game.num("player.posX") > x);
    }

    @Test
    public void j_monsterChargesAndHopsBackOntoTheFloorThenADartKillsIt() throws Exception {
        Object monster = game.get("actors[2]");
        boolean[] seen = new boolean[20];
        int[] lowest = {0};
        Game.waitFor(() -> {
            // The sequence indexes a 20-slot array, and both 2 and 6 must occur; lowest keeps the
            // largest posY, so 208 means the monster never went below that floor.
            seen[((Number) Game.get(monster, "sequence")).intValue()] = true;
            lowest[0] = Math.max(lowest[0], ((Number) Game.get(monster, "posY")).intValue());
            return seen[2] && seen[6] && ((Number) Game.get(monster, "posY")).intValue() == 208;
        }, 15000);
        assertEquals(208, lowest[0]);
        // Holds STAR until bulletOutOfZone clears; after one more tap, exactly one active shot
        // must have sequence 1.
        game.hold(Game.STAR, () -> !game.is("player.bulletOutOfZone"), 3000);
        game.tap(Game.STAR);
        int darts = 0;
        for (Object shot : (Object[]) game.get("playerShots")) {
            darts += (Boolean) Game.get(shot, "active") && ((Number) Game.get(shot, "sequence")).intValue() == 1 ? 1 : 0;
        }
        assertEquals(1, darts);
        Game.waitFor(() -> game.is("player.bulletOutOfZone"), 5000);
        game.hold(Game.STAR, () -> !(Boolean) Game.get(monster, "alive"), 10000);
    }

    @Test
    public void k_platformLiftsTheHeroToTheKey() throws Exception {
        game.hold(Game.RIGHT, () -> game.num("player.posX") > 1240, 10000);
        // Holds UP until the hero is attached to the platform, then waits for the platform to rise
        // to y 100 or less before walking left to the key.
        game.hold(Game.UP, () -> game.get("player.attached") == game.get("platforms[0]"), 20000);
        Game.waitFor(() -> game.num("platforms[0].posY") <= 100, 10000);
        game.hold(Game.LEFT, () -> game.num("player.keys") == 1, 5000);
        Game.waitFor(() -> game.num("player.posY") == 112, 2000);
    }

    @Test
    public void l_doorTakesTheHeroToItsTarget() throws Exception {
        game.hold(Game.RIGHT, () -> game.num("player.posY") == 208 && game.num("player.posX") > 1316, 10000);
        // Pressing ZERO at the door passes through state 10 back to 2, leaving the hero at 1400,
        // 96 facing right.
        game.tap(Game.ZERO);
        game.waitState(10);
        game.waitState(2);
        assertEquals(1400, game.num("player.posX"));
        assertEquals(96, game.num("player.posY"));
        assertEquals(1, game.num("player.facing"));
    }

    @Test
    public void m_exitLoadsLevelThreeWhoseEventDialogPlaysOut() throws Exception {
        // Reaching screenState 6 loads level 3; once in state 5, its dialog must show at index 2,
        // and after reading it pendingType must be -1.
        game.hold(Game.RIGHT, () -> game.num("screenState") == 6, 5000);
        game.waitState(5);
        assertEquals(3, game.num("levelId"));
        assertTrue(game.is("dialogVisible"));
        assertEquals(2, game.num("dialogIndex"));
        game.readDialog();
        assertEquals(-1, game.num("player.pendingType"));
    }

    /**
     * Sleeps without a checked exception: an interrupt is rethrown as IllegalStateException
     * wrapping it.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
