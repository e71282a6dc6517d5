/*
 * Plays one shared session in name order, through level 0, the level reached by exit row 0, and
 * level 25. Each test starts with the hero, enemies and level the previous test left. Enemy fields
 * are read by reflection, and hits are dealt either with real keys or by calling the canvas's
 * attack directly.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Monsters of level 0, the boss of level 3, and the boss, minions and flyer of level 25. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {
    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Game.newGame();
    }

    int num(Object sprite, String field) {
        // Narrows any numeric field to int, whatever its declared type.
        return ((Number) Game.get(sprite, field)).intValue();
    }

    /**
     * Checks whether any active enemy shot has this state, and also this sequence unless sequence
     * is negative.
     */
    boolean enemyShotFlies(int state, int sequence) {
        for (Object shot : (Object[]) game.get("enemyShots")) {
            if ((Boolean) Game.get(shot, "active") && num(shot, "state") == state
                    && (sequence < 0 || num(shot, "sequence") == sequence)) {
                return true;
            }
        }
        return false;
    }

    /** Strikes the way the hero's attack frames do, through GameCanvas.attackEnemies. */
    void strike(Object target) throws Exception {
        Game.call(game.canvas, "attackEnemies", Game.call(target, "getRect", true));
    }

    @Test
    public void a_monsterPatrolsAndShootsAtTheHeroInFront() throws Exception {
        Object monster = game.get("actors[1]");
        int[] range = {9999, 0};
        // Holding right closes the distance. The wait needs a patrol of at least 20 px and a shot
        // of state 1, sequence 7, and then the hero's health must fall below the starting 6.
        game.holdFor(Game.RIGHT, 200);
        Game.waitFor(() -> {
            range[0] = Math.min(range[0], num(monster, "posX"));
            range[1] = Math.max(range[1], num(monster, "posX"));
            return range[1] - range[0] >= 20 && enemyShotFlies(1, 7);
        }, 15000);
        Game.waitFor(() -> game.num("player.health") < 6, 10000);
    }

    @Test
    public void b_strikeMakesTheMonsterFlinch() throws Exception {
        Object monster = game.get("actors[1]");
        game.turnTo(monster);
        boolean[] flinched = {false};
        game.hold(game.num("player.facing") == 1 ? Game.RIGHT : Game.LEFT,
                () -> Math.abs(num(monster, "posX") - game.num("player.posX")) < 28, 8000);
        // Sequence 10 is the flinch. The flag accumulates with |=, so a flinch seen in either wait
        // counts, and losing any hit points also ends the hold.
        game.hold(Game.FIRE, () -> (flinched[0] |= num(monster, "sequence") == 10) || num(monster, "hitPoints") < 6, 5000);
        Game.waitFor(() -> flinched[0] |= num(monster, "sequence") == 10, 1000);
        assertTrue((Boolean) Game.get(monster, "alive"));
    }

    @Test
    public void c_anyShotKillsAMonsterAtOnce() throws Exception {
        Object monster = game.get("actors[1]");
        // Waits for sequence 0 (idle), because keys are ignored while a locked sequence plays.
        Game.waitFor(() -> game.num("player.sequence") == 0, 3000);
        game.turnTo(monster);
        assertTrue(num(monster, "hitPoints") > 1);
        // # is held until the bolt is out, which Actor marks by clearing bulletOutOfRange.
        game.hold(Game.POUND, () -> !game.is("player.bulletOutOfRange"), 3000);
        Game.waitFor(() -> !(Boolean) Game.get(monster, "alive"), 3000);
        assertTrue(num(monster, "hitPoints") <= 0);
        boolean blast = false;
        for (Object effect : (Object[]) game.get("blasts")) {
            // The kill must leave an active blast of state 12 or more.
            blast |= (Boolean) Game.get(effect, "active") && num(effect, "state") >= 12;
        }
        assertTrue(blast);
    }

    @Test
    public void d_bossOfLevelThreeRunsItsScript() throws Exception {
        game.takeExit(0);
        game.waitState(5);
        assertEquals(2, game.num("dialogIndex"));
        game.readDialog();
        Object boss = game.get("actors[1]");
        boolean[] seen = new boolean[20];
        boolean[] shot = {false};
        Game.waitFor(() -> {
            // Sequence ids index this array, so the boss must use ids below 20. It must show 2, 7,
            // 11 and 12, fire a shot and reach pattern 2.
            seen[num(boss, "sequence")] = true;
            shot[0] |= enemyShotFlies(1, -1);
            return seen[2] && seen[7] && seen[11] && seen[12] && shot[0] && num(boss, "pattern") == 2;
        }, 30000);
    }

    @Test
    public void e_shotTakesAQuarterOfTheBossHealthLessItsDefence() throws Exception {
        Object boss = game.get("actors[1]");
        List<Integer> health = new ArrayList<>();
        health.add(num(boss, "hitPoints"));
        // Each bolt costs 13 of 53 energy, so the loop stops when fewer than 13 remain.
        while (health.size() < 2 && game.num("player.energy") >= 13) {
            Game.waitFor(() -> game.is("player.bulletOutOfRange"), 5000);
            game.turnTo(boss);
            game.hold(Game.POUND, () -> !game.is("player.bulletOutOfRange"), 3000);
            Game.waitFor(() -> {
                int now = num(boss, "hitPoints");
                if (now != health.get(health.size() - 1)) {
                    health.add(now);
                }
                return game.is("player.bulletOutOfRange");
            }, 5000);
        }
        assertTrue(health.toString(), health.size() >= 2);
        for (int i = 1; i < health.size(); i++) {
            int before = health.get(i - 1);
            // Damage is a quarter of the health less 1, or 1 when that is negative: 40 → 9 damage,
            // 4 → 0, 3 → 1 (3 / 4 - 1 = -1).
            int damage = before / 4 - 1 >= 0 ? before / 4 - 1 : 1;
            assertEquals(health.toString(), before - damage, (int) health.get(i));
        }
    }

    @Test
    public void f_strikeStunsTheBossAndCostsItPowerLessDefence() throws Exception {
        Object boss = game.get("actors[1]");
        int before = num(boss, "hitPoints");
        strike(boss);
        // A strike takes exactly 1 and starts the blink timer.
        assertEquals(before - 1, num(boss, "hitPoints"));
        assertTrue(num(boss, "blinkTimer") > 0);
    }

    @Test
    public void g_bossDefeatRaisesItsEventThenTheWayOnIsOpen() throws Exception {
        Object boss = game.get("actors[1]");
        // Strikes through the canvas with no wait between calls, until the boss is dead.
        while ((Boolean) Game.get(boss, "alive")) {
            strike(boss);
        }
        game.waitState(5);
        assertEquals(3, game.num("dialogIndex"));
        game.readDialog();
        // Walks right until screenState is 6, then expects level 25 and its dialog 4.
        game.hold(Game.RIGHT, () -> game.num("screenState") == 6, 8000);
        game.waitState(5);
        assertEquals(25, game.num("levelId"));
        assertEquals(4, game.num("dialogIndex"));
        game.readDialog();
    }

    @Test
    public void h_finalBossSummonsMinionsThatMoveOncePerFrame() throws Exception {
        Object minion = game.get("enemies[0]");
        Game.waitFor(() -> (Boolean) Game.get(minion, "present"), 10000);
        // path[0] sums the x distance moved between polls and path[1] holds the last x; over one
        // second the sum must be above 0 and below 40.
        int[] path = {0, num(minion, "posX")};
        long end = System.currentTimeMillis() + 1000;
        Game.waitFor(() -> {
            path[0] += Math.abs(num(minion, "posX") - path[1]);
            path[1] = num(minion, "posX");
            return System.currentTimeMillis() > end;
        }, 2000);
        assertTrue(path[0] + " px in one second", path[0] > 0 && path[0] < 40);
    }

    @Test
    public void i_flyerChasesAndShoots() throws Exception {
        Object flyer = game.get("actors[2]");
        assertEquals(3, num(flyer, "kind"));
        int x = num(flyer, "posX");
        int y = num(flyer, "posY");
        Game.waitFor(() -> enemyShotFlies(1, 6), 10000);
        assertTrue(num(flyer, "posX") != x || num(flyer, "posY") != y);
    }

    @Test
    public void j_finalBossDefeatEndsTheGame() throws Exception {
        Object boss = game.get("actors[1]");
        // Stops once play leaves state 2, because the defeat event takes over.
        while ((Boolean) Game.get(boss, "alive") && game.num("gameState") == 2) {
            strike(boss);
        }
        game.waitState(5);
        assertEquals(1, game.num("dialogIndex"));
        // Fire pages the dialog until state 0 with fadingOut set. One more fire leaves for menu
        // screen 1.
        while (game.num("gameState") == 5) {
            game.tap(Game.FIRE);
        }
        game.waitState(0);
        assertTrue(game.is("fadingOut"));
        game.tap(Game.FIRE);
        game.waitScreen(1);
    }
}
