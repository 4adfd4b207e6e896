/*
 * Checks the main menu's exit entry: UP from the first entry wraps to it, FIRE asks, the right
 * soft key cancels and leaves the MIDlet running, and FIRE on the question destroys it. tearDown
 * still calls stop(), whose wait on h.destroyed() is then already met.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** Job 2: the main menu's exit entry asks first, its back key cancels, its yes ends the MIDlet. */
public class MenuExitTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    @Test
    public void exitAsksThenEndsTheMidlet() {
        d = GameDriver.start().toMainMenu();
        EmulatorHarness h = d.h;
        MenuScreen menu = d.game().titleScreen;
        // UP from entry 1 wraps to the last entry, exit (8).
        h.key(GameDriver.UP);
        assertEquals(8, menu.currentMenu);
        h.key(GameDriver.FIRE);
        h.waitUntil("exit question", 5000, () -> menu.menuOpen);
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("back on the menu", 5000, () -> !menu.menuOpen);
        // Gives a destroy caused by the cancel key time to happen before the check.
        h.pause(300);
        assertFalse("cancel keeps the MIDlet", h.destroyed());
        assertEquals(1, GameScreen.screenState);

        // The cursor is still on exit, so FIRE asks again.
        h.key(GameDriver.FIRE);
        h.waitUntil("exit question", 5000, () -> menu.menuOpen);
        h.key(GameDriver.FIRE);
        h.waitUntil("MIDlet destroyed", 5000, h::destroyed);
    }
}
