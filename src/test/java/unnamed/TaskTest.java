/*
 * Plays a new game through NPC talks and follows task progress through state(), a byte of
 * StageDialog's table. The tests expect 2 once a task runs, 3 when it is done and waits to be
 * handed in, -1 when finished and 1 when it is offered. Each test gets its own driver from the
 * field initializer, and stop() ends it afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Talking to NPCs: dialog pages with speakers; tasks 0 and 1 start, progress and finish; the task list. */
public class TaskTest {
    /**
     * JUnit 4 builds a new instance for each test method, so the emulator starts once per test, at
     * construction.
     */
    private final GameDriver d = GameDriver.start();
    private final EmulatorHarness h = d.h;

    @After
    public void stop() {
        d.stop();
    }

    private static int state(int task) {
        // Reads the table byte at 16 for the task. A finished task compares as -1, so the value is
        // read signed.
        return StageDialog.readTableByte(task, (byte) 16);
    }

    @Test
    public void talksStartProgressAndFinishTasks() {
        d.newGame();
        assertEquals("the opening talk starts task 0", 2, state(0));
        assertEquals(0, state(1));

        // NPC 0 (the task giver) then every other NPC of the scene marks task 0
        for (int npc = 0; npc < 7; npc++) {
            d.walkTo(GameDriver.FIRST_NPC_X + npc * GameDriver.NPC_STEP);
            List<String> speakers = d.talk();
            assertFalse("pages with a speaker", speakers.isEmpty());
            for (String s : speakers) assertTrue(s, s.trim().length() > 0 && s.indexOf('*') < 0);
            // NPC 0 gives the task, so marks are checked only for NPCs 1 to 6; clearFlags is
            // indexed by NPC number.
            if (npc > 0) assertEquals("marked by NPC " + npc, 1, StageDialog.clearFlags[npc]);
        }
        assertEquals("all marked: task 0 done, to be handed in", 3, state(0));

        // handing in at NPC 0 finishes task 0 and opens task 1 (NPC 4, NPC 1, NPC 4)
        d.walkTo(GameDriver.FIRST_NPC_X);
        d.talk();
        assertEquals(-1, state(0));
        assertEquals(1, state(1));
        // Each talk in the chain 4, 1, 4 raises task 1 by one step, 1 to 2 to 3, and the last one
        // finishes it at -1.
        d.walkTo(GameDriver.FIRST_NPC_X + 4 * GameDriver.NPC_STEP);
        d.talk();
        assertEquals(2, state(1));
        d.walkTo(GameDriver.FIRST_NPC_X + GameDriver.NPC_STEP);
        d.talk();
        assertEquals(3, state(1));
        d.walkTo(GameDriver.FIRST_NPC_X + 4 * GameDriver.NPC_STEP);
        d.talk();
        assertEquals(-1, state(1));
        assertEquals("task 2 is offered next", 1, state(2));

        // the task list (sub-menu, second entry) lists both finished tasks
        h.key(GameDriver.SOFT_RIGHT);
        // A GameState.state of 2 means the sub-menu is open; DOWN then FIRE picks its second
        // entry.
        h.waitUntil("sub-menu", 5000, () -> GameState.state == 2);
        h.key(GameDriver.DOWN);
        h.key(GameDriver.FIRE);
        // stageIndices stays null until the task list is built, so a non-null value marks the list
        // as ready.
        h.waitUntil("task list", 5000, () -> d.game().townView.stageIndices != null);
        assertArrayEquals(new int[] {0, 1}, d.game().townView.stageIndices);
    }

    @Test
    public void stageSixWaitsOnThePlayersLevelNotOnTheItemsOwned() {
        d.newGame();
        // The writes and the tick run as one block through onGameThread, so no frame sees half of
        // them.
        d.onGameThread(() -> {
            // Puts task 6 in progress (2 at 16), the same byte that state(6) reads back.
            StageDialog.writeTableByte(6, 2, (byte) 16);
            GameState.itemCount = 6;
            GameState.player.stats[3] = 1;
            // A single tick makes the check right away: 6 items at level 1 must leave the stage at
            // 2.
            GameScreen.taskLoader.tick();
        });
        assertEquals("6 items at level 1: stage 6 still in progress", 2, state(6));
        d.onGameThread(() -> {
            GameState.itemCount = 0;
            GameState.player.stats[3] = 6;
        });
        // No tick is forced here. The game's own task loader has to notice level 6 and move the
        // stage to 3.
        h.waitUntil("level 6 with no items completes stage 6", 5000, () -> state(6) == 3);
    }
}
