/*
 * Makes a save in play, goes back to the title, and checks that 'new game' then asks first: no
 * keeps the save and stays on the title, yes goes on to the intro pages and removes the save. The
 * save is made by walking right from the first scene until the save prompt shows, and the title is
 * reached through the in-game menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 3: with a save present, 'new game' asks first; no keeps the save, yes wipes it and starts over. */
public class NewGameConfirmTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    @Test
    public void newGameOverASaveAsksFirst() {
        d = GameDriver.start().newGame();
        EmulatorHarness h = d.h;
        // save at the save point, then back to the title through the in-game menu
        h.press(GameDriver.RIGHT);
        // Up to 40 s of holding RIGHT for the player to reach the save point.
        h.waitUntil("save prompt", 40000, () -> GameState.savePromptShowing);
        h.release(GameDriver.RIGHT);
        // The prompt is answered only once its animation is done, so the key goes to the prompt.
        h.waitUntil("prompt ready", 5000, () -> d.game().animDone);
        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("saved", 5000, () -> GameState.saveExists);
        // The prompt is closed, so this left soft key opens the in-game menu.
        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("in-game menu", 5000, () -> GameState.state == 1);
        // One UP from the in-game menu's starting entry reaches the entry that leaves to the
        // title, as the wait for the title below confirms.
        h.key(GameDriver.UP);
        h.key(GameDriver.FIRE);
        h.waitUntil("title", 30000, () -> GameScreen.screenState == 1 && !LoadingScreen.busy && d.game().titleScreen.state == 1);

        MenuScreen menu = d.game().titleScreen;
        // With a save the cursor starts on 'continue' (2), so one UP reaches 'new game' (1).
        assertEquals("with a save the cursor starts on 'continue'", 2, menu.currentMenu);
        h.key(GameDriver.UP);
        assertEquals(1, menu.currentMenu);
        h.key(GameDriver.FIRE);
        h.waitUntil("confirm", 5000, () -> menu.menuOpen && d.game().animDone);
        // Time for a load to start if the FIRE alone started one, before checking that none did.
        h.pause(500);
        assertFalse("nothing starts before the answer", LoadingScreen.busy);
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("menu again", 5000, () -> !menu.menuOpen);
        assertTrue("no keeps the save", GameState.saveExists);
        assertEquals(1, GameScreen.screenState);

        h.key(GameDriver.FIRE);
        h.waitUntil("confirm", 5000, () -> menu.menuOpen && d.game().animDone);
        // Left soft key is yes: the new game starts and shows intro pages (state 4).
        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("intro pages", 20000, () -> GameScreen.screenState == 2 && GameState.state == 4);
        assertFalse("yes wipes the save", GameState.saveExists);
    }
}
