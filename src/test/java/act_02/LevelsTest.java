/*
 * Checks the static object tables that loadObjectData fills for levels 0, 3, 25 and 1, then starts
 * a new game into level 0 and takes exits to levels 3 and 25. Tests run in name order on one
 * shared game, so the table checks come before any level is played, and each exit starts from the
 * level the previous test reached.
 */
package act_02;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The loader rules, then a new game through the loading screen into level 0, then levels 3 and 25. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {
    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Game.boot();
        // Waits for screen 7, presses the right soft key, and waits for screen 1 before any test
        // runs.
        game.waitScreen(7);
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(1);
    }

    /** Lengths of the level tables that loadObjectData filled (-1 for a null table). */
    int[] tables(int level) throws Exception {
        // Each call refills GameResources' static tables, so the lengths read afterwards belong to
        // this level; Array.getLength handles any array type.
        Game.call(game.get("resources"), "loadObjectData", level);
        String[] names = {"arrivals", "exitTable", "monsterTable", "flyerTable", "plateTable", "pickupTable",
                "platformTable", "beltTable", "doorTable", "gateTable", "propTable", "walkerTable", "doorObjectTable"};
        int[] lengths = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            Object table = game.stat("GameResources", names[i]);
            lengths[i] = table == null ? -1 : java.lang.reflect.Array.getLength(table);
        }
        return lengths;
    }

    @Test
    public void a_eachShippedLevelLoadsItsObjectTables() throws Exception {
        // Columns follow names: level 3 gets an empty monster table (0) but no flyer table (-1),
        // while level 25 has a flyer table and an empty exit table.
        assertArrayEquals(new int[]{1, 1, 2, -1, 1, 2, 1, 1, 1, 1, 1, 1, 1}, tables(0));
        assertArrayEquals(new int[]{1, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, tables(3));
        assertArrayEquals(new int[]{1, 0, 2, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, tables(25));
        assertEquals(3, ((short[][][]) Game.field(game.get("resources"), "flyerScripts")).length);
    }

    @Test
    public void b_levelMissingFromTheDataGivesNullTables() throws Exception {
        // Level 1 has no data, so every table is null and nothing is printed to the game's output.
        for (int length : tables(1)) {
            assertEquals(-1, length);
        }
        assertEquals("", Game.gameOutput());
    }

    @Test
    public void c_newGameLoadsLevelZeroWithEveryObject() throws Exception {
        game.choose(0);
        game.waitScreen(6);
        Game.waitFor(() -> game.num("loadingStep") > 3, 10000);
        game.waitState(2);
        assertEquals(0, game.num("levelId"));
        assertEquals(200, game.num("player.posX"));
        assertEquals(288, game.num("player.posY"));
        assertEquals(1, game.num("player.facing"));
        // 124 matches the right-facing camera lead: 200 + 100 - 176.
        assertEquals(124, game.num("cameraX"));
        assertEquals(144, game.num("cameraY"));
        String[] lists = {"actors", "walkers", "plates", "doorObjects", "pickups", "savePoints", "doors", "gates",
                "props", "traps", "platforms", "belts"};
        // Counts pair with lists by index, and the list name serves as the assertion message.
        int[] expected = {3, 1, 1, 1, 2, 2, 1, 1, 1, 3, 1, 1};
        for (int i = 0; i < lists.length; i++) {
            assertEquals(lists[i], expected[i], ((Object[]) game.get(lists[i])).length);
        }
        // 90 * 22 = 1980 map bytes.
        assertEquals(90 * 22, ((byte[]) game.get("tileMap")).length);
        Thread.sleep(500);
        assertEquals("", Game.gameOutput());
    }

    @Test
    public void d_mapCellsReadAsTileCollisionValues() throws Exception {
        Object canvas = game.canvas;
        // Cell values come back as ints; column -1 and row 22, just off a map 22 rows tall, both
        // read as 0.
        assertEquals(-2, Game.call(canvas, "tileAt", 12, 18));
        assertEquals(1, Game.call(canvas, "tileAt", 12, 17));
        assertEquals(5, Game.call(canvas, "tileAt", 64, 11));
        assertEquals(0, Game.call(canvas, "tileAt", -1, 17));
        assertEquals(0, Game.call(canvas, "tileAt", 12, 22));
    }

    @Test
    public void e_levelExitsLoadLevelsThreeAndTwentyFive() throws Exception {
        game.takeExit(0);
        assertEquals(3, game.num("levelId"));
        assertEquals(40, game.num("player.posX"));
        assertEquals(192, game.num("player.posY"));
        assertEquals(1, game.num("actors[1].kind"));
        assertNull(game.get("savePoints"));
        assertNotNull(game.get("spriteImages[9]"));
        assertNotNull(game.get("digitImages[4]"));
        assertNotNull(game.get("bgImages[1]"));
        // The level 3 dialog is read out before the next exit is taken.
        game.readDialog();
        game.takeExit(0);
        assertEquals(25, game.num("levelId"));
        assertEquals(3, ((Object[]) game.get("actors")).length);
        assertEquals(3, game.num("actors[2].kind"));
        assertEquals(2, ((Object[]) game.get("enemies")).length);
        // As tables(25) showed, loading level 25 leaves plateTable null.
        assertNull(game.stat("GameResources", "plateTable"));
        assertTrue(Game.gameOutput().isEmpty());
    }
}
