package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** Job 10: death goes to the title with no save; with a save it offers to continue from it or go to the title. */
public class DeathTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    private void die() {
        PlaySteps.dieAtMonster(d, () -> GameState.state == 5);
        d.h.waitUntil("death text", 20000, () -> !LoadingScreen.busy);
    }

    @Test
    public void deathWithNoSaveGoesToTheTitleAndWithASaveOffersContinueOrTitle() {
        d = GameDriver.start().newGame();
        EmulatorHarness h = d.h;
        PlaySteps.dieAtMonster(d, () -> LoadingScreen.busy);
        PlaySteps.waitTitle(d);
        assertFalse(GameState.saveExists);
        assertEquals("still no save: 'new game' first", 1, d.game().titleScreen.currentMenu);

        d.startNewGame();
        GameState.addReward(0, 123);
        PlaySteps.saveAtSavePoint(d);
        int savedX = GameState.player.posX;
        GameState.addReward(0, 400);

        die();
        h.key(GameDriver.SOFT_LEFT);  // continue
        h.waitUntil("back at the save", 30000, () -> GameState.state == 0 && !LoadingScreen.busy && GameState.player != null);
        assertEquals(7, GameState.stage[1]);
        assertEquals("saved position", savedX, GameState.player.posX);
        assertEquals("saved money", 123, PlaySteps.money());
        assertEquals("full HP", GameState.player.stats[7], GameState.player.stats[6]);

        die();
        h.key(GameDriver.SOFT_RIGHT);  // title
        PlaySteps.waitTitle(d);
        assertEquals("the save stays: 'continue' first", 2, d.game().titleScreen.currentMenu);
    }
}
