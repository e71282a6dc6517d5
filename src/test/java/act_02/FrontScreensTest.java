/*
 * Boots the MIDlet once and walks its front screens in name order, each test starting where the
 * previous one left off. Screen numbers are checked on screenState: 0 at boot, 7 for the music
 * prompt, 1 for the menu, 9 for music, 2 for help, 8 for an interruption.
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

/** Splash, music prompt, main menu, music and help screens, interruption and exit, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontScreensTest {
    static Game game;
    static int firstScreen;

    @BeforeClass
    public static void boot() throws Exception {
        game = Game.boot();
        // Read right after boot, before the first screen can move on.
        firstScreen = game.num("screenState");
    }

    @Test
    public void a_splashThenPromptWhoseLeftKeyPlaysMusicAndOpensMenu() throws Exception {
        assertEquals(0, firstScreen);
        assertTrue(game.get("spriteImages[0]") != null);
        game.waitScreen(7);
        game.tap(Game.SOFT_LEFT);
        game.waitScreen(1);
        assertTrue(game.is("musicOn"));
        // Nothing but the emulator's own lines may have been printed.
        assertEquals("", Game.gameOutput());
    }

    @Test
    public void b_cursorMovesAndWrapsOverFourEntries() throws Exception {
        assertEquals(0, game.num("menuIndex"));
        game.tap(Game.UP);
        // Up from entry 0 wraps to 3; two downs from 3 go to 0 and then to 1.
        assertEquals(3, game.num("menuIndex"));
        game.tap(Game.DOWN);
        game.tap(Game.DOWN);
        assertEquals(1, game.num("menuIndex"));
    }

    @Test
    public void c_musicScreenTogglesMusicAndGoesBack() throws Exception {
        game.choose(1);
        game.waitScreen(9);
        game.tap(Game.FIRE);
        assertFalse(game.is("musicOn"));
        game.tap(Game.FIRE);
        assertTrue(game.is("musicOn"));
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(1);
    }

    @Test
    public void d_helpScrollsFasterWhileDownIsHeld() throws Exception {
        game.choose(2);
        game.waitScreen(2);
        // menuY falls as help scrolls; the held distance must exceed twice the unheld one over the
        // same 400 ms.
        int start = game.num("menuY");
        Thread.sleep(400);
        int slow = start - game.num("menuY");
        start = game.num("menuY");
        game.holdFor(Game.DOWN, 400);
        int fast = start - game.num("menuY");
        assertTrue(slow > 0);
        assertTrue(fast + " against " + slow, fast > 2 * slow);
        game.tap(Game.SOFT_RIGHT);
        game.waitScreen(1);
    }

    @Test
    public void e_interruptionWaitsAndLeftKeyResumes() throws Exception {
        game.waitScreen(1);
        // hideNotify must open screen 8 and keep it there until a key resumes.
        Game.call(game.canvas, "hideNotify");
        assertEquals(8, game.num("screenState"));
        Thread.sleep(300);
        assertEquals(8, game.num("screenState"));
        game.tap(Game.SOFT_LEFT);
        game.waitScreen(1);
        assertTrue(game.is("musicOn"));
    }

    @Test
    public void f_exitEntryEndsTheMidlet() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.choose(3);
        // Choosing exit must destroy the current MIDlet and set exitRequested.
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        assertTrue(game.is("exitRequested"));
    }
}
