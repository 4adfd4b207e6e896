package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * Battle in the first scene: hits with damage numbers and a combo, a kill that gives experience,
 * coins and a drop, counts toward the kill task and levels the player up; the task handed in with
 * its reward.
 */
public class BattleTest {
    private final GameDriver d = GameDriver.start();
    private final EmulatorHarness h = d.h;

    @After
    public void stop() {
        d.stop();
    }

    private static Object field(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) f.set(null, value);
        return f.get(null);
    }

    private static Actor monster() {
        for (Actor a : GameState.sprites) if (a != null && a.category == 3 && a.flags[3]) return a;
        return null;
    }

    private static boolean damageShown() throws Exception {
        for (Actor a : (Actor[]) field(GameState.class, "effects", null))
            if (a != null && a.category == 8 && a.kind == 4) return true;
        return false;
    }

    /**
     * Taps FIRE, facing right, until the monster (which comes to the player) is dead; returns the
     * highest combo count seen.
     */
    private int fight(Actor m, Random random) throws Exception {
        // each fight starts at full HP: two monsters of the scene can outlast one player
        GameState.player.stats[6] = GameState.player.stats[7];
        int combo = 0;
        boolean numbers = false;
        for (int i = 0; i < 200 && m.stats != null && m.stats[6] > 0; i++) {
            if (random != null) field(GameScreen.class, "random", random);
            h.key(GameDriver.FIRE);
            combo = Math.max(combo, GameState.comboCount);
            numbers |= damageShown();
        }
        assertTrue("damage numbers", numbers);
        assertTrue("monster killed", m.stats == null || m.stats[6] <= 0);
        assertTrue("player alive", GameState.player.stats[6] > 0);
        return combo;
    }

    @Test
    public void killsGiveExperienceCoinsDropsAndTaskProgress() throws Exception {
        d.newGame();
        // tasks 0 and 1 as the first talks leave them (TaskTest plays those): attack is allowed
        StageDialog.writeTableByte(0, 255, (byte) 16);
        StageDialog.writeTableByte(1, 255, (byte) 16);
        StageDialog.writeTableByte(2, 1, (byte) 16);
        d.walkTo(GameDriver.FIRST_NPC_X);
        d.talk();
        assertEquals("NPC 0 gives the kill task", 2, StageDialog.readTableByte(2, (byte) 16));
        StageDialog.writeTableByte(2, 18, (byte) 0);  // 18 of its 20 kills done

        d.walkTo(615);
        int[] playerData = (int[]) field(GameState.class, "playerData", null);
        Actor first = monster();
        int exp = first.stats[2];
        assertTrue("monster hits combo", fight(first, null) >= 2);
        h.waitUntil("experience", 5000, () -> playerData[3] > 0);
        assertEquals(exp, playerData[3]);
        assertEquals(exp, GameState.player.stats[2]);
        assertEquals(19, StageDialog.readTableByte(2, (byte) 0));
        assertTrue(GameScreen.taskLoader.popupText, GameScreen.taskLoader.popupText.endsWith("19 / 20"));
        h.waitUntil("coins collected", 10000, () -> playerData[0] > 0);

        // the second kill reaches the experience needed: level 2, experience restarts; with a roll
        // under 10 the monster leaves a chest
        playerData[2] = playerData[3] + exp;
        int level = GameState.player.stats[3], maxHp = GameState.player.stats[7];
        Actor second = monster();
        fight(second, new Random() {
            public int nextInt() { return 5; }
        });
        h.waitUntil("level up", 5000, () -> GameState.player.stats[3] == level + 1);
        assertEquals(0, playerData[3]);
        assertEquals(maxHp + 5, GameState.player.stats[7]);
        h.waitUntil("drop", 5000, () -> second.category == 5);
        assertEquals("chest", 13, second.kind);
        h.waitUntil("task complete", 5000, () -> StageDialog.readTableByte(2, (byte) 16) == 3);
        field(GameScreen.class, "random", new Random());
        d.closeTaskPanel();

        // handed in at NPC 0: finished, its reward is item 1 (+1 to stat 1), task 3 opens
        int stat1 = GameState.player.stats[1];
        d.walkTo(GameDriver.FIRST_NPC_X);
        d.talk();
        assertEquals(-1, StageDialog.readTableByte(2, (byte) 16));
        assertEquals(1, playerData[1] & 1);
        assertEquals(stat1 + 1, GameState.player.stats[1]);
        assertEquals(1, StageDialog.readTableByte(3, (byte) 16));
    }
}
