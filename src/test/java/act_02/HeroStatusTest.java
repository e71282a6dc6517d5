/*
 * Checks the hero's status across one level-0 session in name order. Each test relies on what the
 * previous one left, from spent energy, through health and the pause menu, to lives lost and game
 * over.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Magic, item drops, the pause menu, death and game over, from the start of level 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroStatusTest {
    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Game.newGame();
    }

    /** A hit such as a boss deals on contact, through GameCanvas.hitPlayer. */
    void hit(int damage) throws Exception {
        // Waits for an idle, vulnerable hero, so the hit always lands and starts hurt or death
        // from a known state.
        Game.waitFor(() -> game.is("player.vulnerable") && game.num("player.sequence") == 0, 5000);
        Game.call(game.canvas, "hitPlayer", Game.call(game.get("player"), "getRect", true), damage);
    }

    @Test
    public void a_magicBoltCostsAQuarterOfTheEnergy() throws Exception {
        game.hold(Game.POUND, () -> !game.is("player.bulletOutOfRange"), 3000);
        // 53 - 13 = 40 remains and the sequence is 9, the magic one; a second press while the bolt
        // flies must cost nothing.
        assertEquals(53 - 53 / 4, game.num("player.energy"));
        assertEquals(9, game.num("player.sequence"));
        game.tap(Game.POUND);
        assertEquals(53 - 53 / 4, game.num("player.energy"));
        Game.waitFor(() -> game.is("player.bulletOutOfRange"), 5000);
    }

    @Test
    public void b_droppedItemGivesHealthWithAPopup() throws Exception {
        hit(2);
        assertEquals(4, game.num("player.health"));
        Game.waitFor(() -> game.is("player.vulnerable"), 5000);
        // The marker appears at the hero's own position, so interact picks it up: health goes 4 +
        // 2 = 6, the marker hides, and direction takes its style 0.
        Game.call(game.canvas, "spawnMarker", game.num("player.posX"), game.num("player.posY"), (byte) 0);
        Game.waitFor(() -> game.num("player.health") == 6, 2000);
        assertFalse(game.is("markers[0].active"));
        assertEquals(0, game.num("player.direction"));
    }

    @Test
    public void c_pauseMenuEntriesWork() throws Exception {
        // Page 1 is the pause list. Its second entry opens page 2, where fire toggles music, and
        // the third opens page 3. Soft right goes back a page, and the fourth entry returns to the
        // main menu.
        game.tap(Game.SOFT_LEFT);
        game.waitState(7);
        assertEquals(1, game.num("menuPage"));
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(2, game.num("menuPage"));
        boolean music = game.is("musicOn");
        game.tap(Game.FIRE);
        assertEquals(!music, game.is("musicOn"));
        game.tap(Game.SOFT_RIGHT);
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        assertEquals(3, game.num("menuPage"));
        game.tap(Game.SOFT_RIGHT);
        assertEquals(1, game.num("menuPage"));
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        game.waitScreen(1);
        game.choose(0);
        game.waitState(2);
        game.tap(Game.SOFT_LEFT);
        game.waitState(7);
        game.tap(Game.FIRE);
        game.waitState(2);
    }

    @Test
    public void d_deathCostsALifeAndRespawnsAtTheSpawnPoint() throws Exception {
        // Walking away first makes the return to the spawn point visible.
        game.holdFor(Game.RIGHT, 300);
        // Damage 6 empties health and starts death, sequence 5. When it ends, lives go 3 → 2,
        // health refills, and the hero is back at (200, 288) inside its 30 invulnerable frames.
        hit(6);
        assertEquals(0, game.num("player.health"));
        assertEquals(5, game.num("player.sequence"));
        Game.waitFor(() -> game.num("player.lives") == 2, 3000);
        assertEquals(6, game.num("player.health"));
        assertEquals(200, game.num("player.posX"));
        assertEquals(288, game.num("player.posY"));
        assertFalse(game.is("player.vulnerable"));
    }

    @Test
    public void e_lastLifeEndsTheGameWithAMessage() throws Exception {
        hit(6);
        Game.waitFor(() -> game.num("player.lives") == 1, 3000);
        hit(6);
        // The third death leaves 0 lives, and game over shows as game state 1 until fire returns
        // to the menu.
        game.waitState(1);
        assertEquals(0, game.num("player.lives"));
        game.tap(Game.FIRE);
        game.waitScreen(1);
        assertTrue(Game.gameOutput().isEmpty());
    }

    @Test
    public void f_interruptionRightKeyExits() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // An interruption during play opens screen 8, whose soft right ends the MIDlet.
        Game.call(game.canvas, "hideNotify");
        game.waitScreen(8);
        game.tap(Game.SOFT_RIGHT);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }
}
