package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 10: save at the save point of (0,7), continue from the title; 'continue' with no save. The
 * no-save case runs first: GameState.saveExists is static and would outlive the other test's save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    @Test
    public void savedGameContinuesInTheSavedSceneWithSavedMoneyAndPosition() {
        d = GameDriver.start().newGame();
        EmulatorHarness h = d.h;
        GameState.addReward(0, 123);  // as coins picked up in play
        PlaySteps.saveAtSavePoint(d);
        int savedX = GameState.player.posX;
        assertEquals("the save point shows it saved", 9, GameState.savePoint.kind);

        GameState.addReward(0, 400);  // money after the save is not kept
        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("in-game menu", 5000, () -> GameState.state == 1);
        h.key(GameDriver.UP);  // 'back to title' is the last entry
        h.key(GameDriver.FIRE);
        PlaySteps.waitTitle(d);
        assertEquals("the cursor starts on 'continue'", 2, d.game().titleScreen.currentMenu);

        h.key(GameDriver.FIRE);
        h.waitUntil("saved scene", 30000, () -> GameScreen.screenState == 2 && GameState.state == 0 && !LoadingScreen.busy
                && GameState.player != null);
        assertEquals(0, GameState.stage[0]);
        assertEquals(7, GameState.stage[1]);
        assertEquals("saved money", 123, PlaySteps.money());
        assertEquals("saved position", savedX, GameState.player.posX);
        assertFalse("no save prompt on arrival", GameState.savePromptShowing);
    }

    @Test
    public void noSaveContinueSaysSo() {
        d = GameDriver.start().toMainMenu();
        EmulatorHarness h = d.h;
        MenuScreen menu = d.game().titleScreen;
        assertEquals("no save: the cursor starts on 'new game'", 1, menu.currentMenu);
        h.key(GameDriver.DOWN);
        assertEquals(2, menu.currentMenu);
        h.key(GameDriver.FIRE);
        h.waitUntil("message", 5000, () -> menu.menuOpen && d.game().animDone);
        h.pause(300);
        assertFalse("nothing loads", LoadingScreen.busy);
        assertEquals(1, GameScreen.screenState);
        h.key(GameDriver.FIRE);  // any key closes it
        h.waitUntil("menu again", 5000, () -> !menu.menuOpen);
        assertEquals(1, GameScreen.screenState);
    }
}
